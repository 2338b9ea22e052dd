/*
 * Stand-in for the molecule of the structure toolkit, which no registry serves: a CDK atom
 * container, or a CDK reaction, with a name and properties.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * Wraps a CDK atom container or, when built from a reaction, a CDK reaction, with a name and
 * ordered properties; isReaction tests the reaction field, and getAtomArray and cloneMolecule
 * branch on it, so the reaction constructor leaves the container null.
 */
public class Molecule {

    private IAtomContainer container;
    private IReaction reaction;
    private String name;
    private final MPropertyContainer properties = new MPropertyContainer();

    public Molecule() {
        this.container = SilentChemObjectBuilder.getInstance().newAtomContainer();
    }

    public Molecule(IAtomContainer container) {
        this.container = container;
    }

    public Molecule(IReaction reaction) {
        this.reaction = reaction;
    }

    public IAtomContainer getContainer() {
        return container;
    }

    public IReaction getReaction() {
        return reaction;
    }

    public boolean isReaction() {
        return reaction != null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MPropertyContainer properties() {
        return properties;
    }

    public void clearProperties() {
        properties.clear();
    }

    /**
     * The atoms of the molecule, or of all reactants, agents and products of a reaction; implicit
     * hydrogens are not atoms.
     */
    /**
     * A copy with its own structure and properties.
     */
    public Molecule cloneMolecule() {
        Molecule copy;
        try {
            copy = reaction != null ? new Molecule((IReaction) reaction.clone()) : new Molecule(container.clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        copy.setName(name);
        for (String key : properties.getKeys()) {
            copy.properties().set(key, properties.getObject(key));
        }
        return copy;
    }

    public MolAtom[] getAtomArray() {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        if (reaction != null) {
            for (IAtomContainer part : reaction.getReactants().atomContainers()) {
                addAtoms(part, atoms);
            }
            for (IAtomContainer part : reaction.getAgents().atomContainers()) {
                addAtoms(part, atoms);
            }
            for (IAtomContainer part : reaction.getProducts().atomContainers()) {
                addAtoms(part, atoms);
            }
        } else {
            addAtoms(container, atoms);
        }
        return atoms.toArray(new MolAtom[0]);
    }

    private static void addAtoms(IAtomContainer container, List<MolAtom> atoms) {
        for (IAtom atom : container.atoms()) {
            atoms.add(new MolAtom(atom));
        }
    }
}
