/*
 * Tests three pipeline pieces: a search node wired between a start node and an end node, the
 * static hydrogen step of HydrogenHandlerNode, and TransformNode applying a reaction schema at
 * given hits. The search test sends one target through the start node and reads a single SearchHit
 * from the end node. The other two tests call methods directly and check the edited molecule with
 * describe and identity assertions.
 */
package com.beldetia.transformer.util;

import static com.beldetia.transformer.Molecules.chlorideToAlcohol;
import static com.beldetia.transformer.Molecules.describe;
import static com.beldetia.transformer.Molecules.mol;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.Molecule;

import com.beldetia.convoy.EndNode;
import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.OutputPort;
import com.beldetia.convoy.StartNode;
import com.beldetia.transformer.TransformNode;

import org.junit.jupiter.api.Test;

import java.util.List;

class NodesTest {

    private static List<int[]> searchPropane(boolean incrementalTarget) {
        MolSearchNode node = new MolSearchNode(mol(new int[][]{{6, 0}, {6, 0}}, new int[]{0, 1}), null, incrementalTarget);
        StartNode start = new StartNode(new OutputPort("targets", Molecule.class));
        EndNode end = new EndNode(new InputPort("hits", SearchHit.class));
        start.connect("targets", node, MolSearchNode.TARGET_PORT_ID);
        node.connect(MolSearchNode.RESULT_PORT_ID, end, "hits");
        node.start();
        start.sendData(mol(new int[][]{{6, 3}, {6, 2}, {6, 3}}, new int[]{0, 1}, new int[]{1, 2}));

        // Exactly one SearchHit must reach the end node, and the second receive returning null
        // shows that nothing else was sent.
        SearchHit hit = (SearchHit) end.recieveData();
        assertNull(end.recieveData());
        return hit.getHits();
    }

    @Test
    void searchNodeReportsEveryEmbeddingOrOnlyHitsOnUnusedAtoms() {
        // With incrementalTarget true, all four embeddings of the two-atom query in the three-atom
        // chain come back (0-1, 1-0, 1-2, 2-1). With false, only [0, 1] is reported.
        assertEquals(4, searchPropane(true).size());
        List<int[]> hits = searchPropane(false);
        assertEquals(1, hits.size());
        assertArrayEquals(new int[]{0, 1}, hits.get(0));
    }

    @Test
    void hydrogenHandlerAddsAHydrogenForEachNegativeEntry() {
        Molecule ethane = mol(new int[][]{{6, 3}, {6, 3}}, new int[]{0, 1});
        // Each negative entry is replaced by the index of a new hydrogen: MIN_VALUE becomes 2,
        // bonded to atom 0, and -1 becomes 3, bonded to atom 1. The non-negative 1 stays, and each
        // carbon's implicit count drops from 3 to 2.
        int[] hit = {Integer.MIN_VALUE, -1, 1};

        HydrogenHandlerNode.explicitizeHitHydrogens(new SearchHit(ethane, List.of(hit)));

        assertArrayEquals(new int[]{2, 3, 1}, hit);
        assertEquals("6H2 6H2 1H0 1H0", describe(ethane));
        assertSame(ethane.getAtom(0), ethane.getAtom(2).getLigand(0));
        assertSame(ethane.getAtom(1), ethane.getAtom(3).getLigand(0));
    }

    @Test
    void transformNodeAppliesTheSchemaAtEachHit() {
        TransformNode node = new TransformNode(chlorideToAlcohol());
        Molecule dichloropropane = mol(new int[][]{{17, 0}, {6, 2}, {6, 2}, {6, 2}, {17, 0}},
                new int[]{0, 1}, new int[]{1, 2}, new int[]{2, 3}, new int[]{3, 4});

        // Hits are lists of target atom indices, one per site. The product wraps the same molecule
        // instance, which is edited in place, and afterwards all atom maps are 0.
        Product product = node.transform(dichloropropane, List.of(new int[]{1, 0}, new int[]{3, 4}));

        assertSame(dichloropropane, product.getMolecule());
        assertEquals("6H2 6H2 6H2 8H1 8H1", describe(dichloropropane));
        assertEquals(6, product.getChangedAtoms().size());
        assertTrue(dichloropropane.atoms().stream().allMatch(a -> a.getAtomMap() == 0));
        // A null molecule yields a product with an empty changed set rather than an exception.
        assertTrue(node.transform(null, List.of(new int[]{0})).getChangedAtoms().isEmpty());
    }
}
