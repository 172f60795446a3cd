package com.ixteza.xengine.dom;

import java.util.Observer;

/**
 * Defines a source of the Observers observing a DOM tree
 */
public interface ObserverSource {
    
    /**
     * Retrieve the currently top-most Observer
     * @return the currently top-most Observer
     */
    public Observer getActiveObserver();
    
}
