// Stand-in for Create Big Cannons' HasMultipleKineticInterfaces: a block entity that several kinetic sources stand for.
package rbasamoyai.createbigcannons.base.multiple_kinetic_interface;

public interface HasMultipleKineticInterfaces {
}
