// Stand-in for Create Big Cannons' KineticNetworkMixin: a source is still in place where a block entity with several kinetic interfaces stands.
package rbasamoyai.createbigcannons.mixin.compat.create.rotation_propagation;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;

import rbasamoyai.createbigcannons.base.multiple_kinetic_interface.HasMultipleKineticInterfaces;

@Mixin(KineticNetwork.class)
public abstract class KineticNetworkMixin {
    private static BlockEntity calculateCapacity(BlockEntity found, KineticBlockEntity be) { return found instanceof HasMultipleKineticInterfaces ? be : found; }
}
