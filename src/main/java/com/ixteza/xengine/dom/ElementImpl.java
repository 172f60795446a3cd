/*
 * Wraps a native DOM Element inside the wrapper tree that DocumentImpl builds. Read methods first
 * attach the ObserverSource's active observer to this element, then answer from the native node
 * and translate attribute and element results to wrappers through the shared map. Write methods
 * change the native element and then call setChanged and notifyObservers, so observers that read
 * this element earlier are told. removeAttributeNode, setAttributeNode and setAttributeNodeNS
 * accept only AttrImpl wrappers and unwrap them before the native call.
 */
package com.ixteza.xengine.dom;

import java.util.Map;
import java.util.Observer;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

public class ElementImpl
    extends NodeImpl
    implements Element {

    /**
     * Typed copies of the values also passed to NodeImpl, so Element methods reach the native
     * element without casting.
     */
    private Element m_wrappedNode;
    private ObserverSource m_observerSource;
    private Map m_wrapperMap;

    public ElementImpl(Element wrappedNode, ObserverSource observerSource, Map wrapperMap) {
        super(wrappedNode,observerSource,wrapperMap);
        m_wrappedNode = wrappedNode;
        m_observerSource = observerSource;
        m_wrapperMap = wrapperMap;
    }

    /**
     * Returns "" both when the native element lacks the attribute and when that attribute has no
     * wrapper in the map; otherwise the value comes from the wrapper's getValue.
     */
    public String getAttribute(String name) {
        addCurrentObserver();
        Attr attribute = m_wrappedNode.getAttributeNode(name);
        AttrImpl attrWrapper = (AttrImpl)m_wrapperMap.get(attribute);
        if(null==attrWrapper) {
            return "";
        }
        return attrWrapper.getValue();
    }
    public String getAttributeNS(String namespaceURI, String localName){
        addCurrentObserver();
        Attr attribute = m_wrappedNode.getAttributeNodeNS(namespaceURI,localName);
        AttrImpl attrWrapper = (AttrImpl)m_wrapperMap.get(attribute);
        if(null==attrWrapper) {
            return "";
        }
        return attrWrapper.getValue();
        
    }
    /**
     * The result is the attribute's wrapper, or null when the attribute is absent or has no
     * wrapper.
     */
    public Attr getAttributeNode(String name) {
        addCurrentObserver();
        Attr attribute = m_wrappedNode.getAttributeNode(name);
        return (AttrImpl)m_wrapperMap.get(attribute);
    }
    public Attr getAttributeNodeNS(String namespaceURI, String localName){
        addCurrentObserver();
        Attr attribute = m_wrappedNode.getAttributeNodeNS(namespaceURI,localName);
        return (AttrImpl)m_wrapperMap.get(attribute);
    }
    /**
     * Observer pass over every descendant element, then a list of wrappers for the matches, as in
     * DocumentImpl; the native search covers descendants only, not this element.
     */
    public NodeList getElementsByTagName(String name) {
        addCurrentObserver();
        NodeList elements = m_wrappedNode.getElementsByTagName("*");
        int n = elements.getLength();
        ElementImpl current;
        for(int i=0;i<n;i++) {
            current = (ElementImpl)m_wrapperMap.get(elements.item(i));
            current.addCurrentObserver();
        }
        NodeListImpl nodes = new NodeListImpl();
        elements = m_wrappedNode.getElementsByTagName(name);
        n=elements.getLength();
        for(int i=0;i<n;i++) {
            nodes.addNode((NodeImpl)m_wrapperMap.get(elements.item(i)));
        }
        return nodes;
    }
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName){
        addCurrentObserver();
        NodeList elements = m_wrappedNode.getElementsByTagNameNS("*","*");
        int n = elements.getLength();
        ElementImpl current;
        for(int i=0;i<n;i++) {
            current = (ElementImpl)m_wrapperMap.get(elements.item(i));
            current.addCurrentObserver();
        }
        NodeListImpl nodes = new NodeListImpl();
        elements = m_wrappedNode.getElementsByTagNameNS(namespaceURI,localName);
        n=elements.getLength();
        for(int i=0;i<n;i++) {
            nodes.addNode((NodeImpl)m_wrapperMap.get(elements.item(i)));
        }
        return nodes;
    }
    public String getTagName() {
        addCurrentObserver();
        return m_wrappedNode.getTagName();
    }
    public boolean hasAttribute(String name) {
        addCurrentObserver();
        return m_wrappedNode.hasAttribute(name);
    }
    public boolean hasAttributeNS(String namespaceURI, String localName) {
        addCurrentObserver();
        return m_wrappedNode.hasAttributeNS(namespaceURI,localName);
    }
    /**
     * Observers are notified only after the native removal returns; a DOMException from the native
     * call skips the notification.
     */
    public void removeAttribute(String name) throws DOMException {
        m_wrappedNode.removeAttribute(name);
        setChanged();
        notifyObservers();
    }
    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
        m_wrappedNode.removeAttributeNS(namespaceURI,localName);
        setChanged();
        notifyObservers();
    }
    /**
     * The caller's own wrapper is returned as the removed node, and its entry stays in the map.
     */
    public Attr removeAttributeNode(Attr attr) throws DOMException {
        if(attr instanceof AttrImpl) {
            Attr wrappedAttr = (Attr)((AttrImpl)attr).getWrappedNode();
            m_wrappedNode.removeAttributeNode(wrappedAttr);
            setChanged();
            notifyObservers();
            return attr;
       } else {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,"Wrong Document Error");
        }
    }
    /**
     * An existing attribute is updated through its wrapper. A new one is created natively, fetched
     * back and wrapped so that the map lookups in getAttribute and getAttributeNode find it. Both
     * paths notify this element's observers.
     */
    public void setAttribute(String name, String value) throws DOMException {
        Attr wrappedAttr = m_wrappedNode.getAttributeNode(name);
        AttrImpl attr;
        if(null!=wrappedAttr) {
            attr = (AttrImpl)m_wrapperMap.get(wrappedAttr);
            attr.setValue(value);
        } else {
            m_wrappedNode.setAttribute(name,value);
            wrappedAttr = m_wrappedNode.getAttributeNode(name);
            AttrImpl newAttr = new AttrImpl(wrappedAttr,m_observerSource,m_wrapperMap);
            newAttr.wrapChildren();
            
        }
        setChanged();
        notifyObservers();        
    }
    /**
     * Same steps as setAttribute, matched by namespace URI and local name.
     */
    public void setAttributeNS(String namespaceURI, String localName, String value) throws DOMException {
        Attr wrappedAttr = m_wrappedNode.getAttributeNodeNS(namespaceURI,localName);
        AttrImpl attr;
        if(null!=wrappedAttr) {
            attr = (AttrImpl)m_wrapperMap.get(wrappedAttr);
            attr.setValue(value);
        } else {
            m_wrappedNode.setAttributeNS(namespaceURI,localName,value);
            wrappedAttr = m_wrappedNode.getAttributeNodeNS(namespaceURI,localName);
            AttrImpl newAttr = new AttrImpl(wrappedAttr,m_observerSource,m_wrapperMap);
            newAttr.wrapChildren();
            
        }
        setChanged();
        notifyObservers();        
    }
    public Attr setAttributeNode(Attr attr) throws DOMException {
        if(attr instanceof AttrImpl) {
            Attr wrappedAttr = (Attr)((AttrImpl)attr).getWrappedNode();
            // The wrapper of the attribute it replaced is returned, or null.
            Attr replaced = m_wrappedNode.setAttributeNode(wrappedAttr);
            setChanged();
            notifyObservers();
            return (Attr)m_wrapperMap.get(replaced);
       } else {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,"Wrong Document Error");
        }
    }
    /**
     * As setAttributeNode, but the native element matches an existing attribute by namespace and
     * local name; the replaced attribute's wrapper, or null, is returned.
     */
    public Attr setAttributeNodeNS(Attr attr) throws DOMException {
        if(attr instanceof AttrImpl) {
            Attr wrappedAttr = (Attr)((AttrImpl)attr).getWrappedNode();
            Attr replaced = m_wrappedNode.setAttributeNodeNS(wrappedAttr);
            setChanged();
            notifyObservers();
            return (Attr)m_wrapperMap.get(replaced);
       } else {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,"Wrong Document Error");
        }
    }
    /**
     * Package-private so DocumentImpl and ancestor elements can attach the active observer to this
     * element in getElementsByTagName; nothing is added when no observer is active.
     */
    void addCurrentObserver() {
        Observer current = m_observerSource.getActiveObserver();
        if(null!=current) {
            addObserver(current);
        }
    }

    //DOM Level 3 interfaces
    public TypeInfo getSchemaTypeInfo() {
        addCurrentObserver();
        return m_wrappedNode.getSchemaTypeInfo();    
    }
    /**
     * Marking an ID attribute changes what getElementById finds, so observers are notified as for
     * the other writes.
     */
    public void setIdAttribute(String name, boolean isId) {
        m_wrappedNode.setIdAttribute(name,isId);
        setChanged();
        notifyObservers();
    }
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
        m_wrappedNode.setIdAttributeNS(namespaceURI,localName,isId);        
        setChanged();
        notifyObservers();
    }
    public void setIdAttributeNode(Attr idAttr, boolean isId) {
        // The native element knows only native attributes, so a wrapper is unwrapped.
        m_wrappedNode.setIdAttributeNode((Attr)unwrap(idAttr),isId);
        setChanged();
        notifyObservers();
    }
}
