// Stand-in for NeoForge's FMLEnvironment: the side, set by the host at launch.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist;
    private FMLEnvironment() {}
}
