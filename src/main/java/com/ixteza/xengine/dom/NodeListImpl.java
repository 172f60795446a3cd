package com.ixteza.xengine.dom;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A DOM NodeList holding wrapper Nodes.
 *
 */
public class NodeListImpl implements NodeList {

    /**
     * The wrapper Nodes in this list
     */
    private Vector nodes;

    /**
     * Constructor
     */
    NodeListImpl() {
        nodes = new Vector();        
    }

    /**
     * @see org.w3c.dom.NodeList#getLength()
     */
    public int getLength() {
        return nodes.size();
    }

    /**
     * @see org.w3c.dom.NodeList#item(int)
     */
    public Node item(int index) {
        // Out-of-range indexes give null, as DOM requires.
        if (index < 0 || index >= nodes.size()) {
            return null;
        }
        return (NodeImpl)nodes.get(index);
    }


    void addNode(NodeImpl n) {
        nodes.add(n);
    }

    /**
     * Two lists are equal only if they hold equal wrappers in the same order.
     */
    public boolean equals(Object o) {
        if(o instanceof NodeListImpl)
            return nodes.equals(((NodeListImpl)o).nodes);
        return false;
    }

}
