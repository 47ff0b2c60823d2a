package com.beldetia.transformer.util;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import com.beldetia.convoy.DefaultPacket;
import com.beldetia.convoy.EndPacket;
import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.LinearNode;
import com.beldetia.convoy.OutputPort;
import com.beldetia.convoy.Packet;
import com.beldetia.convoy.Payload;
import com.beldetia.convoy.strategy.SimplePullStrategy;
import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This node performs SSS-search for each target molecule and returns all the hits as a
 * list of int arrays.
 * 
 */
public class MolSearchNode extends LinearNode<Molecule, SearchHit> {

    public static final String TARGET_PORT_ID = "targetPort";
    public static final String RESULT_PORT_ID = "resultPort";
    private final SimpleSearcher searcher;
    private final boolean incrementalTarget;

    /**
     * Constructs the search node using the query molecule and search options.
     * @param query The query molecule
     * @param opts MolSearchOptions.
     * @param incrementalTarget If false, the target is reset with the atoms of the hits
     * found so far after each hit
     */
    public MolSearchNode(Molecule query, MolSearchOptions opts, boolean incrementalTarget) {
        super(new InputPort(TARGET_PORT_ID, Molecule.class), new OutputPort(RESULT_PORT_ID, SearchHit.class), new SimplePullStrategy());
        this.incrementalTarget = incrementalTarget;
        MolSearchOptions searchOpts = null;
        try {
            // The options are copied before order-sensitive search is switched on, so the caller's
            // object is not altered.
            searchOpts = (opts == null ? new MolSearchOptions(2) : (MolSearchOptions) opts.clone());
            searchOpts.setOrderSensitiveSearch(true);
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        searcher = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.BASIC, searchOpts);
        searcher.setQuery(query);
    }

    /**
     * Constructs the search node with the query molecule and default options.
     * @param query The query molecule
     */
    public MolSearchNode(Molecule query) {
        // Uses default options with an incremental target.
        this(query, null, true);
    }

    @Override
    protected Payload processNode(Payload input) {
        Payload output = new Payload(RESULT_PORT_ID);

        Packet packet = input.pop();

        if (EndPacket.getInstance().equals(packet)) {
            output.push(packet);
            return output;
        }

        Molecule target = (Molecule) packet.getData();

        // The target is set here, before findHits, which may reset it again with the atoms already
        // hit.
        searcher.setTarget(target);

        SearchHit searchHit = new SearchHit(target, findHits(searcher, target));
        output.push(new DefaultPacket(searchHit, SearchHit.class));
        return output;
    }

    private List<int[]> findHits(SimpleSearcher searcher, Molecule target) {
        List<int[]> hits = new ArrayList<int[]>();
        beldetia.sss.search.SearchHit hit;
        // Collects every atom index hit so far. Example: after hits of lengths 3 and 2 it holds 5
        // entries, earlier ones first.
        int[] hitSoFar = new int[0];
        try {
            while ((hit = searcher.findNextHit()) != null) {
                // add the new atoms
                if (!incrementalTarget) {
                    int[] temp = new int[hitSoFar.length];
                    System.arraycopy(hitSoFar, 0, temp, 0, temp.length);
                    hitSoFar = new int[temp.length + hit.getSingleHit().length];
                    System.arraycopy(temp, 0, hitSoFar, 0, temp.length);
                    System.arraycopy(hit.getSingleHit(), 0, hitSoFar, temp.length, hit.getSingleHit().length);
                    // The search continues on the target reset with all atoms hit so far.
                    searcher.setTarget(target, hitSoFar);
                }
                // Each hit is stored as the array the search returns. HydrogenHandlerNode later
                // rewrites its negative entries in place.
                hits.add(hit.getSingleHit());
            }
        } catch (SearchException se) {
            // Any search failure drops all hits, so the target is passed on with an empty list and
            // nothing is transformed.
            hits.clear();
        }
        return hits;
    }
}
