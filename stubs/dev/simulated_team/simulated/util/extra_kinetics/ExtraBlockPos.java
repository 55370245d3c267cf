// Stand-in for Simulated's ExtraBlockPos: the position of an extra kinetic block entity.
package dev.simulated_team.simulated.util.extra_kinetics;

import net.minecraft.core.BlockPos;

public class ExtraBlockPos extends BlockPos {
    public ExtraBlockPos(int x, int y, int z) { super(x, y, z); }
}
