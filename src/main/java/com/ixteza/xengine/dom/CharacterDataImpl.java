/*
 * Wraps a DOM CharacterData node so rule evaluation can track dependencies: each read first
 * subscribes the ObserverSource's active observer to this wrapper, then delegates, and each write
 * delegates, marks the wrapper changed and notifies subscribed observers. Changes reach observers
 * only when made through the wrapper.
 */
package com.ixteza.xengine.dom;

import java.util.Map;
import java.util.Observer;

import org.w3c.dom.CharacterData;

public class CharacterDataImpl extends NodeImpl implements CharacterData {

	private CharacterData wrappedNode;
	private ObserverSource observerSource;
	private Map wrapperMap;
	
	/**
	 * Constructor that sets up the needed instance variables.
	 */
	CharacterDataImpl(CharacterData wrappedNode, ObserverSource observerSource, Map wrapperMap) {
		super(wrappedNode, observerSource, wrapperMap);
		this.wrappedNode = wrappedNode;
		this.observerSource = observerSource;
		this.wrapperMap = wrapperMap;
	}

	public String getData() {
		addCurrentObserver();
        return wrappedNode.getData();
	}

    public void setData(String data) {
		// Delegating before notifying lets observers see the new data when they react.
		wrappedNode.setData(data);
		setChanged();
		notifyObservers();
	}

	public int getLength() {
		addCurrentObserver();
		return wrappedNode.getLength();
	}

	/**
	 * The observer is registered before delegating, so it stays subscribed even if the wrapped
	 * call throws for a bad offset or count.
	 */
	public String substringData(int offset, int count) {
		addCurrentObserver();
		return wrappedNode.substringData(offset, count);
	}

	public void appendData(String data) {
		wrappedNode.appendData(data);
		setChanged();
		notifyObservers();
	}

	public void insertData(int offset, String data) {
		wrappedNode.insertData(offset, data);
		setChanged();
		notifyObservers();
	}

	public void deleteData(int offset, int count) {
		wrappedNode.deleteData(offset, count);
		setChanged();
		notifyObservers();
	}

	public void replaceData(int offset, int count, String data) {
		wrappedNode.replaceData(offset, count, data);
		setChanged();
		notifyObservers();
	}

    /**
     * Checks the ObserverSource for an active observer / rule clause and adds it to this bridge
     */
    private void addCurrentObserver(){
        Observer current = observerSource.getActiveObserver();
        // When the source reports no active observer, the read subscribes nothing.
        if(current != null){
            addObserver(current);
        }
    }
}
