// Stand-in for the chemistry toolkit's reaction, written for this project; see README.md.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A reaction: reactant and product component molecules. Its atoms are the reactants' atoms, then
 * the products'; its bonds stay with the components.
 */
public class RxnMolecule extends Molecule {

    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;

    private final List<Molecule> reactants = new ArrayList<>();
    private final List<Molecule> products = new ArrayList<>();

    public void addComponent(Molecule component, int type) {
        (type == REACTANTS ? reactants : products).add(component);
    }

    public Molecule[] getReactants() {
        return reactants.toArray(new Molecule[0]);
    }

    public Molecule[] getProducts() {
        return products.toArray(new Molecule[0]);
    }

    public int getReactantCount() {
        return reactants.size();
    }

    public Molecule getReactant(int index) {
        return reactants.get(index);
    }

    /** The component molecules themselves, reactants first. */
    public Molecule[] getAllFragments() {
        return Stream.concat(reactants.stream(), products.stream()).toArray(Molecule[]::new);
    }

    @Override
    public List<MolAtom> atoms() {
        return Stream.of(getAllFragments()).flatMap(m -> m.atoms().stream()).toList();
    }

    @Override
    public RxnMolecule clone() {
        RxnMolecule copy = new RxnMolecule();
        reactants.forEach(m -> copy.addComponent(m.clone(), REACTANTS));
        products.forEach(m -> copy.addComponent(m.clone(), PRODUCTS));
        return copy;
    }
}
