package com.beldetia.transformer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.convoy.DefaultPacket;
import com.beldetia.convoy.EndPacket;
import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.LinearNode;
import com.beldetia.convoy.OutputPort;
import com.beldetia.convoy.Packet;
import com.beldetia.convoy.Payload;
import com.beldetia.convoy.strategy.SimplePullStrategy;
import com.beldetia.mapper.AutoMapper;
import com.beldetia.transformer.util.Product;
import com.beldetia.transformer.util.ReactionSchema;
import com.beldetia.transformer.util.SearchHit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This node runs the transformation algorithm over the targets.
 * For each pair of target and mapped hits it runs a transformation over the target 
 * according to the specified ReactionSchema.
 *
 */
public class TransformNode extends LinearNode<SearchHit, Product[]> {

    public static final String TARGET_PORT_ID = "targetPort";
    public static final String RESULT_PORT_ID = "resultPort";

    protected final RxnMolecule schema;

    /**
     * Constructs the transformation node.
     * @param schema The reaction schema used for transformation
     */
    public TransformNode(RxnMolecule schema) {
        super(new InputPort(TARGET_PORT_ID, SearchHit.class), new OutputPort(RESULT_PORT_ID, Product[].class), new SimplePullStrategy());
        this.schema = schema;
    }
    
    /**
     * Gives every atom with map number 0 a fresh number above the current maximum, so no two
     * unmapped atoms share one. Example: maps 3,0,1,0 become 3,4,1,5. If all maps are 0, they
     * become 1..n.
     */
    private static void extendMapping(Molecule m) {
        int maxMapping = 0;
        for (MolAtom a : m.getAtomArray()) {
            if (a.getAtomMap() > maxMapping) {
                maxMapping = a.getAtomMap();
            }
        }
        for (MolAtom a : m.getAtomArray()) {
            if (a.getAtomMap() == 0) {
                maxMapping++;
                a.setAtomMap(maxMapping);
            }
        }
    }
    
    /**
     * Copies the schema map number for pattern position i onto the matched target atom, so
     * position i of a hit must line up with schema atom i. Negative pattern entries are skipped.
     */
    private void applyMapping(RxnMolecule schema, Molecule m, Map.Entry<int[], List<MolAtom>> entry) {
        int[] fromPattern = entry.getKey();
        List<MolAtom> target = entry.getValue();

        for (int i = 0; i < fromPattern.length; i++) {
            if (fromPattern[i] >= 0) {
                target.get(i).setAtomMap(schema.getAtom(i).getAtomMap());
            }
        }
        // Runs after the copy, so the fresh numbers start above the maps just set.
        extendMapping(m);
        ReactionSchema rxnSchema = new ReactionSchema(schema);
        rxnSchema.apply(m);
    }

    @Override
    protected Payload processNode(Payload input) {
        Payload output = new Payload(RESULT_PORT_ID);

        Packet packet = input.pop();

        // The end marker is forwarded unchanged so downstream nodes see the end of the stream.
        if (EndPacket.getInstance().equals(packet)) {
            output.push(packet);
            return output;
        }

        SearchHit hit = (SearchHit) packet.getData();
        Product[] products = {transform(hit.getTarget(), hit.getHits())};

        Packet newPacket = new DefaultPacket(products, Product[].class);
        List<Packet> data = new ArrayList<Packet>();
        data.add(newPacket);

        output.push(data);
        return output;
    }

    /**
     * Performs the transformation over the target with the specified mapped hits.
     * @param target The target molecule
     * @param hits The list of atom indices that are hit by the reaction schema
     * @return The transformed target together with the set of changed atoms
     */
    public Product transform(Molecule target, List<int[]> hits) {
        // With a null target or null hits this set stays empty, and the Product reports no change.
        Set<MolAtom> totalChangedAtoms = new HashSet<MolAtom>();
        if (target != null && hits != null) {
            // Map hits: Map< fromPattern[], List<MolAtom> fromTarget >
            Map<int[], List<MolAtom>> hitMap = getHitMap(target, hits);

            for (Map.Entry<int[], List<MolAtom>> entry : hitMap.entrySet()) {
                applyMapping(schema, target, entry);
                // Hits are applied one after another to the same target. The property is cleared
                // and the maps are removed after each hit, so the next hit starts without
                // leftovers.
                Set<MolAtom> changedAtoms = (Set<MolAtom>) target.getPropertyObject("CHANGED_ATOMS");
                totalChangedAtoms.addAll(changedAtoms);
                target.setPropertyObject("CHANGED_ATOMS", null);
                AutoMapper.unmap(target);
            }
        }
        return new Product(target, totalChangedAtoms);
    }

    private static Map<int[], List<MolAtom>> getHitMap(Molecule m, List<int[]> hits) {
        Map<int[], List<MolAtom>> hitMap = new HashMap<int[], List<MolAtom>>();
        for (int[] fromPattern : hits) {
            List<MolAtom> target = new ArrayList<MolAtom>();
            for (int fromTarget : fromPattern) {
                if (fromTarget >= 0 && fromTarget < m.getAtomCount()) {
                    target.add(m.getAtom(fromTarget));
                } else {
                    // A null is kept in place of an out-of-range index so list positions stay
                    // aligned with pattern positions.
                    target.add(null);
                }
            }
            hitMap.put(fromPattern, target);
        }
        return hitMap;
    }
}
