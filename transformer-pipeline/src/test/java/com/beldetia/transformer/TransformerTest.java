/*
 * Tests the chloride-to-alcohol Transformer three ways: called directly on several molecules in
 * turn, with a schema that draws a hydrogen the target holds only implicitly, and wired between a
 * start and an end node of a pipeline. Results are checked through describe, which lists element
 * and implicit hydrogen count atom by atom.
 */
package com.beldetia.transformer;

import static com.beldetia.transformer.Molecules.chlorideToAlcohol;
import static com.beldetia.transformer.Molecules.describe;
import static com.beldetia.transformer.Molecules.mol;
import static com.beldetia.transformer.Molecules.rxn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.convoy.EndNode;
import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.OutputPort;
import com.beldetia.convoy.StartNode;
import com.beldetia.transformer.util.Product;

import org.junit.jupiter.api.Test;

class TransformerTest {

    @Test
    void transformsMatchingMoleculesInTurn() {
        // One Transformer serves all three calls, so the ethane miss is followed by a successful
        // chloromethane call on the same instance.
        Transformer transformer = new Transformer(chlorideToAlcohol());
        Molecule dichloropropane = mol(new int[][]{{17, 0}, {6, 2}, {6, 2}, {6, 2}, {17, 0}},
                new int[]{0, 1}, new int[]{1, 2}, new int[]{2, 3}, new int[]{3, 4});
        Molecule ethane = mol(new int[][]{{6, 3}, {6, 3}}, new int[]{0, 1});
        Molecule chloromethane = mol(new int[][]{{6, 3}, {17, 0}}, new int[]{0, 1});

        assertTrue(transformer.transform(dichloropropane));
        assertFalse(transformer.transform(ethane));
        assertTrue(transformer.transform(chloromethane));

        // Both chlorines are replaced: the three carbons keep their place while the two oxygens
        // come last, and the chain still has four bonds.
        assertEquals("6H2 6H2 6H2 8H1 8H1", describe(dichloropropane));
        assertEquals(4, dichloropropane.bonds().size());
        assertEquals("6H3 6H3", describe(ethane));
        assertEquals("6H3 8H1", describe(chloromethane));
    }

    @Test
    void replacesAnImplicitHydrogenDrawnInTheSchema() {
        // [C:1]-[H:2] >> [C:1]-[Cl:3] on methane
        RxnMolecule schema = rxn(mol(new int[][]{{6, 0, 1}, {1, 0, 2}}, new int[]{0, 1}),
                mol(new int[][]{{6, 0, 1}, {17, 0, 3}}, new int[]{0, 1}));
        // Methane has four implicit hydrogens and no explicit one, so the schema's drawn hydrogen
        // has to be matched against an implicit one.
        Molecule methane = mol(new int[][]{{6, 4}});

        assertTrue(new Transformer(schema).transform(methane));
        // One implicit hydrogen is consumed: the carbon drops from four to three and the new
        // chlorine follows it.
        assertEquals("6H3 17H0", describe(methane));
    }

    @Test
    void servesAsANodeInACallersPipeline() {
        Transformer transformer = new Transformer(chlorideToAlcohol());
        StartNode start = new StartNode(new OutputPort("molecules", Molecule.class));
        EndNode end = new EndNode(new InputPort("products", Product[].class));
        assertTrue(start.connect("molecules", transformer, Transformer.TARGET_PORT_ID));
        assertTrue(transformer.connect(Transformer.RESULT_PORT_ID, end, "products"));
        transformer.start();
        Molecule chloromethane = mol(new int[][]{{6, 3}, {17, 0}}, new int[]{0, 1});
        Molecule ethane = mol(new int[][]{{6, 3}, {6, 3}}, new int[]{0, 1});
        start.sendData(chloromethane);
        start.sendData(ethane);

        // Each sent molecule yields its own Product array, received in sending order.
        Product[] first = (Product[]) end.recieveData();
        Product[] second = (Product[]) end.recieveData();

        assertEquals(chloromethane, first[0].getMolecule());
        assertEquals("6H3 8H1", describe(chloromethane));
        assertEquals(3, first[0].getChangedAtoms().size());
        assertEquals(ethane, second[0].getMolecule());
        // A molecule the schema does not match still produces a product, just with no changed
        // atoms, and nothing is left to receive after the two results.
        assertTrue(second[0].getChangedAtoms().isEmpty());
        assertNull(end.recieveData());
    }
}
