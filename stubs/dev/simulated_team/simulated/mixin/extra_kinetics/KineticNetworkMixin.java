// Stand-in for Simulated's KineticNetworkMixin: the capacity loop's lookup finds the extra kinetics at an ExtraBlockPos.
package dev.simulated_team.simulated.mixin.extra_kinetics;

import com.simibubi.create.content.kinetics.KineticNetwork;

import dev.simulated_team.simulated.util.extra_kinetics.ExtraBlockPos;
import dev.simulated_team.simulated.util.extra_kinetics.ExtraKinetics;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(KineticNetwork.class)
public abstract class KineticNetworkMixin {
    private static BlockEntity extraKineticsCapacity(Level level, BlockPos pos) {
        BlockEntity found = level.getBlockEntity(pos);
        return pos instanceof ExtraBlockPos && found instanceof ExtraKinetics extra ? extra.getExtraKinetics() : found;
    }
}
