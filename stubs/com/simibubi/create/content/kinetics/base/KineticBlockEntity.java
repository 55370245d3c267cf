// Stand-in for Create's KineticBlockEntity: a block entity that turns at the speed it generates.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class KineticBlockEntity extends BlockEntity {
    private final float generatedSpeed;
    public KineticBlockEntity(BlockPos pos, float generatedSpeed) { super(pos); this.generatedSpeed = generatedSpeed; }
    /**
     * The speed is fixed per instance here; Create's base class returns 0, and generators override
     * it.
     */
    public float getGeneratedSpeed() { return generatedSpeed; }
}
