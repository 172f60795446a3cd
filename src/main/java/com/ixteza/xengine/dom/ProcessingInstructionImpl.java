package com.ixteza.xengine.dom;

import java.util.Map;
import java.util.Observer;

import org.w3c.dom.ProcessingInstruction;

/**
 * A DOM ProcessingInstruction that relays all accesses to a wrapped ProcessingInstruction.
 * Optionally sends all read accesses to an ObserverSource
 *
 */
public class ProcessingInstructionImpl extends NodeImpl implements org.w3c.dom.ProcessingInstruction {

    /**
     * The wrapped ProcessingInstruction
     */
    private  ProcessingInstruction wrappedNode;

    /**
     * The source of Observers for read accesses
     */
    private  ObserverSource observerSource;


    /**
     * Map of wrapped Nodes to their wrappers
     */
    private Map wrapperMap;

    /**
     * Constructor
     * @param wrappedNode the ProcessingInstruction to be wrapped
     * @param observerSource the source of Observers for read accesses
     * @param wrapperMap the map of wrapped Nodes to their wrappers
     */
    public ProcessingInstructionImpl(ProcessingInstruction wrappedNode, ObserverSource observerSource, Map wrapperMap) {
        // The super constructor registers this wrapper in the map. The typed copy lets the
        // ProcessingInstruction methods be called without a cast.
        super(wrappedNode, observerSource, wrapperMap);
        this.wrappedNode = wrappedNode;
        this.observerSource = observerSource;
        this.wrapperMap = wrapperMap;
    }
    

    /**
     * @see org.w3c.dom.ProcessingInstruction#getTarget()
     */
    public String getTarget() {
        // Reads register the active observer so a later setData notifies this reader.
        addCurrentObserver();
        return wrappedNode.getTarget();
    }

    /**
     * @see org.w3c.dom.ProcessingInstruction#getData()
     */
    public String getData() {
        addCurrentObserver();
        return wrappedNode.getData();
    }

    /**
     * @see org.w3c.dom.ProcessingInstruction#setData(java.lang.String)
     */
    public void setData(String data) {
        // notifyObservers does nothing unless setChanged was called first.
        wrappedNode.setData(data);
        this.setChanged();
        this.notifyObservers();
    }


    /**
     * Register the currently active Observer, if any, with this Node
     */
    private void addCurrentObserver() {
        // The parent's version is private, so this class keeps its own copy, which uses its own
        // observerSource field.
        Observer current = observerSource.getActiveObserver();
        if (current != null)
            this.addObserver(current);
    }
}
