/*
 * Mod entry point for dedicated servers only; it just logs a load marker, apart from the hook's
 * logs.
 */
package com.melbezo.createkinetics;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod(value = "steamsteel_create_kinetics", dist = Dist.DEDICATED_SERVER)
public final class KineticsMod {
    public KineticsMod() { LoggerFactory.getLogger("steamsteel_create_kinetics").info("CREATE_KINETIC_MOD_LOADED: hook marker required separately"); }
}
