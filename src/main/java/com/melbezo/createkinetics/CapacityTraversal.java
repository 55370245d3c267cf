/*
 * Runtime helpers called from the rewritten capacity loop: one logs a single time per process that
 * the entry path ran, the other supplies each source's capacity from the map entry or the
 * network's lookup.
 */
package com.melbezo.createkinetics;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

public final class CapacityTraversal {
    private static final AtomicBoolean ANNOUNCED = new AtomicBoolean();
    private CapacityTraversal() {}

    public static void active(boolean cbc, boolean simulated) {
        if (!ANNOUNCED.get() && ANNOUNCED.compareAndSet(false, true)) LoggerFactory.getLogger("steamsteel_create_kinetics").info("CREATE_KINETIC_HOOK_ACTIVE methods=1 mode=inline_entry_traversal cbc={} native_validation=true native_fallback=true simulated={}", cbc, simulated);
    }

    public static float value(KineticNetwork network, KineticBlockEntity entity, Map<KineticBlockEntity, Float> sources, Map.Entry<KineticBlockEntity, Float> entry, boolean useEntries, boolean cbc) {
        // Entries are used only when the iterated map is the network's own sources map, by
        // identity; e.g. entry value 2.0 and generated speed -64 give 2.0 * 64 = 128.
        if (useEntries && network.sources == sources) return entry.getValue() * Math.abs(entity.getGeneratedSpeed());
        return network.getActualCapacityOf(entity);
    }
}
