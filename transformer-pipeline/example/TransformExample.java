/*
 * Builds a chloride-to-alcohol schema and a dichloropropane chain by hand, runs the pipeline
 * Transformer on the chain in place, then prints whether it changed and every resulting atom and
 * bond.
 */
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.transformer.Transformer;

/**
 * Rewrites both C-Cl sites of 1,3-dichloropropane with the schema [C:1]-[Cl:2] >> [C:1]-[O:3],
 * through the pipeline Transformer.
 */
public class TransformExample {

    public static void main(String[] args) {
        RxnMolecule schema = new RxnMolecule();
        // Map 1 links the two carbons; chlorine's map 2 exists only among the reactants and
        // oxygen's map 3 only among the products.
        schema.addComponent(chain(new int[]{6, 17}, new int[]{0, 0}, new int[]{1, 2}), RxnMolecule.REACTANTS);
        schema.addComponent(chain(new int[]{6, 8}, new int[]{0, 1}, new int[]{1, 3}), RxnMolecule.PRODUCTS);

        // new int[5] is zero-filled, so no target atom carries a map.
        Molecule target = chain(new int[]{17, 6, 6, 6, 17}, new int[]{0, 2, 2, 2, 0}, new int[5]);
        boolean changed = new Transformer(schema).transform(target);

        System.out.println("changed: " + changed);
        for (MolAtom atom : target.atoms()) {
            // Indices are read after the transform, so they follow the molecule's current atom
            // order.
            System.out.printf("atom %d: atno %d, implicit H %d, charge %d%n", target.indexOf(atom), atom.getAtno(),
                    atom.getImplicitHcount(), atom.getCharge());
        }
        for (MolBond bond : target.bonds()) {
            System.out.printf("bond %d-%d: type %d%n", target.indexOf(bond.getAtom1()), target.indexOf(bond.getAtom2()),
                    bond.getType());
        }
    }

    /** A chain of single bonds. */
    private static Molecule chain(int[] atnos, int[] implicitH, int[] maps) {
        Molecule mol = new Molecule();
        for (int i = 0; i < atnos.length; i++) {
            MolAtom atom = new MolAtom(atnos[i]);
            atom.setImplicitHcount(implicitH[i]);
            atom.setAtomMap(maps[i]);
            mol.add(atom);
            // Each atom after the first bonds to the one added just before it.
            if (i > 0) {
                mol.add(new MolBond(mol.getAtom(i - 1), atom));
            }
        }
        return mol;
    }
}
