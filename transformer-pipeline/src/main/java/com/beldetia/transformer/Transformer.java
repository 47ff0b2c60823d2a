package com.beldetia.transformer;

import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.convoy.AbstractNode;
import com.beldetia.convoy.EndNode;
import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.OutputPort;
import com.beldetia.convoy.Payload;
import com.beldetia.convoy.StartNode;
import com.beldetia.mapper.AutoMapper;
import com.beldetia.mapper.Mapper;
import com.beldetia.transformer.util.HydrogenHandlerNode;
import com.beldetia.transformer.util.MolSearchNode;
import com.beldetia.transformer.util.Product;

/**
 * A transformer that performs a transformation over the target molecules according to
 * the specified reaction schema.
 * 
 */

public class Transformer extends AbstractNode {

    public static final String TARGET_PORT_ID = "targetPort";
    public static final String RESULT_PORT_ID = "resultPort";
    private final MolSearchNode searchNode;
    private final HydrogenHandlerNode hydrogenNode;
    private final TransformNode transformNode;

    /**
     * Constructs a transformer for the specified reaction schema
     * @param schema The reaction schema to apply
     */
    public Transformer(RxnMolecule schema) {
        this(schema, null);
    }

    /**
     * Constructs a transformer for the specified reaction schema using the given search options
     * @param schema The reaction schema to apply
     * @param options Search options
     */
    public Transformer(RxnMolecule schema, MolSearchOptions options) {
        // Existing schema maps are kept and the rest are mapped completely. TransformNode copies
        // these numbers onto the target.
        super(null);
        // Atom maps are very important here! 
        AutoMapper.mapReaction(
                new AutoMapper.Options().setKeepMapping(true).setMappingStyle(Mapper.MappingStyle.COMPLETE).setMarkBonds(false), schema);
        
        // All reactants are fused into one query so a single search matches them together.
        Molecule molecule = new Molecule();
        for (int i = 0; i < schema.getReactantCount(); i++) {
            molecule.fuse(schema.getReactant(i));
        }
        // false means that after each hit the target is reset with the atoms of the hits found so
        // far.
        searchNode = new MolSearchNode(molecule, options, false);
        hydrogenNode = new HydrogenHandlerNode();
        transformNode = new TransformNode(schema);
        // The order is search, then hydrogen handling, then transformation. Negative hydrogen
        // indices must be made positive before TransformNode reads the hits.
        searchNode.connect(hydrogenNode);
        hydrogenNode.connect(transformNode);
        // Outside callers connect to the inner nodes' ports directly.
        addInputPort(searchNode.getInputPort());
        addOutputPort(transformNode.getOutputPort());
    }

    @Override
    protected Payload processNode(Payload input) {
        // All work is done by the inner nodes, and this node produces nothing itself.
        return null;
    }

    @Override
    public synchronized void start() {
        searchNode.start();
        hydrogenNode.start();
        transformNode.start();
    }

    @Override
    public synchronized void stop() {
        searchNode.stop();
        hydrogenNode.stop();
        transformNode.stop();
    }

    /**
     * Performs the transformation over a single molecule.
     * If the molecule matches the query, the matching atoms will become mapped
     * according to the reaction schema.
     * @param m The molecule target
     * @return true if the transformation changed any atom, false otherwise
     * @throws IllegalStateException if the node is already connected.
     */
    public boolean transform(Molecule m) throws IllegalStateException {
        // These are temporary endpoints: one molecule goes in and one result comes out.
        StartNode sender = new StartNode(new OutputPort("START", Molecule.class));
        EndNode receiver = new EndNode(new InputPort("RESULT", Product[].class));

        // Throws when either connection is refused.
        if (sender.connect("START", this, TARGET_PORT_ID) && connect(RESULT_PORT_ID, receiver, "RESULT")) {
            start();
            sender.sendData(m);
            Product[] products = (Product[]) receiver.recieveData();
            stop();
            if (products == null) {
                throw new IllegalArgumentException("Error during process");
            }
            // TransformNode wraps one Product per target, so only index 0 is read. An empty
            // changed set means false.
            return !products[0].getChangedAtoms().isEmpty();
        } else {
            throw new IllegalStateException("The node is already connected");
        }
    }
}
