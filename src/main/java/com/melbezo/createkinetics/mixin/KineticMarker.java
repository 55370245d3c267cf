/*
 * An empty mixin on Create's KineticNetwork at priority 500, adding no members.
 */
package com.melbezo.createkinetics.mixin;

import com.simibubi.create.content.kinetics.KineticNetwork;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = KineticNetwork.class, priority = 500)
public abstract class KineticMarker {
}
