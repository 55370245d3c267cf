// Stand-in for Minecraft's BlockEntity: something placed at a position of a level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class BlockEntity {
    private final BlockPos pos;
    private Level level;
    /**
     * Takes only a position here; Minecraft's constructor also takes a type and a block state.
     */
    public BlockEntity(BlockPos pos) { this.pos = pos; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public BlockPos getBlockPos() { return pos; }
}
