package com.ixteza.xengine.dom;

import java.util.Map;
import java.util.Observer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;

/**
 * Attr wrapper. Reads register the currently checked rule clause as an observer, and writes notify
 * the observers.
 */
public class AttrImpl extends NodeImpl implements Attr {

	private Attr wrappedNode;
	private ObserverSource observerSource;
	private Map wrapperMap;
	
	/**
	 * Constructor that sets up the needed instance variables.
	 */
	AttrImpl(Attr wrappedNode, ObserverSource observerSource, Map wrapperMap) {
		super(wrappedNode, observerSource, wrapperMap);
		this.wrappedNode = wrappedNode;
		this.observerSource = observerSource;
		this.wrapperMap = wrapperMap;
	}

    public String getName() {
        // Registering on read means the clause that read this attribute is notified when the
        // attribute changes.
        addCurrentObserver();
        return wrappedNode.getName();
    }

    public Element getOwnerElement() {
        addCurrentObserver();
        Element wrappedParent = wrappedNode.getOwnerElement();
        // Returns the wrapper stored in wrapperMap for the owner element. The result is null if
        // the attribute has no owner or the owner has no entry.
        return (ElementImpl) wrapperMap.get(wrappedParent);
    }

    public boolean getSpecified() {
        addCurrentObserver();
        return wrappedNode.getSpecified();
    }

    public String getValue() {
        addCurrentObserver();
        return wrappedNode.getValue();
    }

    public void setValue(String value) {
        wrappedNode.setValue(value);
        // setValue can replace the child text nodes, so new children are wrapped before observers
        // are notified.
        wrapChildren();
        setChanged();
        notifyObservers();
    }

    /**
     * Wraps any <strong>new</strong> children of the wrapped node in implementations of the appropriate 
     * wrapper for the original interface this class corresponds to. It does not re-wrap child nodes that
     * have already been wrapped.
     */
    void wrapChildren(){
    	NodeList nl = wrappedNode.getChildNodes();
    	for (int i=0; i < nl.getLength(); i++) {
    		Node node = nl.item(i);
    		// Already wrapped children are skipped, and node types other than Text and
    		// EntityReference are left unwrapped.
    		if (!(node instanceof NodeImpl)) {
    			if (node instanceof Text){
    				new TextImpl((Text)node, observerSource, wrapperMap);
    			}
    			else if (node instanceof EntityReference){
    				new EntityReferenceImpl((EntityReference)node, observerSource, wrapperMap);
    			}
    		}
    	}
    }

    /**
     * Checks the ObserverSource for an active observer / rule clause and adds it to this bridge
     */
    private void addCurrentObserver(){
        Observer current = observerSource.getActiveObserver();
        if(current != null){
            addObserver(current);
        }
    }
    
    // DOM 3 methods
    
    public boolean isId() {
        addCurrentObserver();
        return wrappedNode.isId();
    }

    public TypeInfo getSchemaTypeInfo() {
        addCurrentObserver();
        return wrappedNode.getSchemaTypeInfo();
    }
}
