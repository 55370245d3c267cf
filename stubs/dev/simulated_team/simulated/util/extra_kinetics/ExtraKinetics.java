// Stand-in for Simulated's ExtraKinetics: a block entity that carries an extra kinetic block entity.
package dev.simulated_team.simulated.util.extra_kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

public interface ExtraKinetics {
    KineticBlockEntity getExtraKinetics();
}
