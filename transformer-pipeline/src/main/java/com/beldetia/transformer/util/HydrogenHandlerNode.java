package com.beldetia.transformer.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.convoy.EndPacket;
import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.LinearNode;
import com.beldetia.convoy.OutputPort;
import com.beldetia.convoy.Packet;
import com.beldetia.convoy.Payload;
import com.beldetia.convoy.strategy.SimplePullStrategy;

/**
 * This transformation handles the case when the hit contains implicit hydrogens as negative indices.
 * A negative index is the negative of the heavy atom that is bonded to the hydrogen.
 * If the heavy atom is the first atom it is indexed by Integer.MIN_VALUE.
 * 
 */
public class HydrogenHandlerNode extends LinearNode<SearchHit, SearchHit> {

    public static final String TARGET_PORT_ID = "targetPort";
    public static final String RESULT_PORT_ID = "resultPort";

    public HydrogenHandlerNode() {
        super(new InputPort(TARGET_PORT_ID, SearchHit.class), new OutputPort(RESULT_PORT_ID, SearchHit.class), new SimplePullStrategy());
    }

    @Override
    protected Payload processNode(Payload input) {
        Payload output = new Payload(RESULT_PORT_ID);

        Packet packet = input.pop();

        // The end marker is passed on untouched. Other packets have their hits rewritten in place
        // and are forwarded as the same packet.
        if (!packet.equals(EndPacket.getInstance())) {
            explicitizeHitHydrogens((SearchHit) packet.getData());
        }
        
        output.push(packet);
        
        return output;
    }

    /**
     * Converts the negative hit indices of the search hit to positive indices by adding explicit hydrogens to the target molecule wherever needed.
     * @param searchHit The search hit whose indices are converted in place
     */
    public static void explicitizeHitHydrogens(SearchHit searchHit) {
        // Both the target and the hit arrays change. The target gains one explicit hydrogen for
        // each negative entry, so two entries naming the same heavy atom get two separate
        // hydrogens.
        Molecule target = searchHit.getTarget();
        for (int[] hit : searchHit.getHits()) {
            for (int i = 0; i < hit.length; i++) {
                if (hit[i] < 0) {
                    
                    // -Integer.MIN_VALUE overflows back to itself, so it is turned into 0 before
                    // the negation below.
                    if (hit[i] == Integer.MIN_VALUE) {
                        hit[i] = 0;
                    }
                    
                    // For example, entry -3 adds a hydrogen bonded to atom 3 and is replaced by
                    // that hydrogen's index.
                    MolAtom molAtom = target.getAtom(-hit[i]);
                    molAtom.setImplicitHcount(Math.max(molAtom.getImplicitHcount() - 1, 0));
                    MolAtom h = new MolAtom(1);
                    target.add(h);
                    target.add(new MolBond(molAtom, h));
                    hit[i] = target.indexOf(h);
                }
            }
        }
    }
}
