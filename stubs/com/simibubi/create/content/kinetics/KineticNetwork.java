// Stand-in for Create's KineticNetwork: the pinned build's capacity loop, which drops sources no longer in their level.
package com.simibubi.create.content.kinetics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

public class KineticNetwork {
    public Map<KineticBlockEntity, Float> sources = new HashMap<>();

    public float calculateCapacity() {
        float presentCapacity = 0;
        for (Iterator<KineticBlockEntity> iterator = sources.keySet().iterator(); iterator.hasNext();) {
            KineticBlockEntity be = iterator.next();
            if (be.getLevel().getBlockEntity(be.getBlockPos()) != be) { iterator.remove(); continue; }
            presentCapacity += getActualCapacityOf(be);
        }
        return presentCapacity;
    }

    public float getActualCapacityOf(KineticBlockEntity be) { return sources.get(be) * getStressMultiplierForSpeed(be.getGeneratedSpeed()); }

    private static float getStressMultiplierForSpeed(float speed) { return Math.abs(speed); }
}
