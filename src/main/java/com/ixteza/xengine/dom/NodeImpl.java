package com.ixteza.xengine.dom;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * A DOM Node that relays all accesses to a wrapped Node.
 * Optionally sends all read accesses to an ObserverSource
 */
public class NodeImpl extends Observable implements org.w3c.dom.Node {

    /**
     * The wrapped Node
     */
    private  Node m_wrappedNode;

    /**
     * The source of Observers for read accesses
     */
    private  ObserverSource m_observerSource;
    
    /**
     * Map of wrapped Nodes to their wrappers
     */
    private Map m_wrapperMap;

    /**
     * Constructor for subclasses
     */
    NodeImpl() {
    
    }    
    
    /**
     * Constructor
     * @param wrappedNode the Node to be wrapped
     * @param observerSource the source of Observers for read accesses
     * @param wrapperMap the map of wrapped Nodes to their wrappers
     */
    NodeImpl(Node wrappedNode, ObserverSource observerSource, Map wrapperMap) {
        // Registering here is what lets every getter turn a wrapped node back into its wrapper. A
        // second wrapper for the same node replaces the first in the map.
        m_wrappedNode = wrappedNode;
        m_observerSource = observerSource;
        m_wrapperMap = wrapperMap;
        m_wrapperMap.put(m_wrappedNode, this);
    }

    /**
     * The map must already be set, so instances built with the no-argument constructor need
     * setWrapperMap called before this.
     */
    void setWrappedNode(Node node) {
        m_wrappedNode = node;
        m_wrapperMap.put(m_wrappedNode, this);
    }
    
    /**
     * This must be set before any read, since every getter asks this source for the active
     * observer.
     */
    void setObserverSource(ObserverSource os) {
        m_observerSource = os;
    }

    void setWrapperMap(Map map) {
        m_wrapperMap = map;
    }
        
    /**
     * @see org.w3c.dom.Node#appendChild(org.w3c.dom.Node)
     */
    public Node appendChild(Node newChild) throws DOMException {
        // Only wrappers are accepted, because the wrapped node is what is actually appended. A
        // plain DOM node is rejected with WRONG_DOCUMENT_ERR.
        if (newChild instanceof NodeImpl) {
            Node wrapped = ((NodeImpl)newChild).getWrappedNode();
            m_wrappedNode.appendChild(wrapped);
            // notifyObservers does nothing unless setChanged was called first. Only this parent's
            // observers hear of the change, and they receive a null argument.
            this.setChanged();
            this.notifyObservers();

            return newChild;
        }
        else
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "Wrong Document Error");
    }

    /**
     * @see org.w3c.dom.Node#cloneNode(boolean)
     */
    public Node cloneNode(boolean deep) {
        // wrapNode registers new wrappers for all that the clone holds, including the attributes
        // that a shallow clone keeps, so the map lookup below finds the clone's wrapper.
        Node newNode = m_wrappedNode.cloneNode(deep);
        wrapNode(newNode, true);
        return (NodeImpl)m_wrapperMap.get(newNode);
    }

    /**
     * @see org.w3c.dom.Node#getAttributes()
     */
    public NamedNodeMap getAttributes() {
        // Recording the reader here means a later write to this node notifies it. Observable
        // ignores an observer that is already registered, so repeated reads add it once.
        addCurrentObserver();

        NamedNodeMap attrs = m_wrappedNode.getAttributes();
        NamedNodeMapImpl nm = null;

        // Only elements get a map. Every other node type returns null.
        if (m_wrappedNode.getNodeType() ==  Node.ELEMENT_NODE) {
            nm = new NamedNodeMapImpl();
            int n = attrs.getLength();
            for (int i = 0; i < n; i++) {
                // This relies on each attribute already having a wrapper, as deep wrapping
                // provides.
                NodeImpl node = (NodeImpl)m_wrapperMap.get(attrs.item(i));
                nm.setNamedItem(node);
            }
        }

        return nm;
    }

    /**
     * @see org.w3c.dom.Node#getChildNodes()
     */
    public NodeList getChildNodes() {
        addCurrentObserver();

        // The result is a snapshot. Children added or removed afterwards do not show up in the
        // returned list.
        NodeList children = m_wrappedNode.getChildNodes();
        NodeListImpl nl = new NodeListImpl();
        int n = children.getLength();
        for (int i = 0; i < n; i++) {
            NodeImpl node = (NodeImpl)m_wrapperMap.get(children.item(i));
            nl.addNode(node);
        }
        return nl;
    }

    /**
     * @see org.w3c.dom.Node#getFirstChild()
     */
    public Node getFirstChild() {
        addCurrentObserver();

        Node wrappedFirstChild = m_wrappedNode.getFirstChild();
        return (NodeImpl)m_wrapperMap.get(wrappedFirstChild);
    }

    /**
     * @see org.w3c.dom.Node#getLastChild()
     */
    public Node getLastChild() {
        addCurrentObserver();

        Node wrappedLastChild = m_wrappedNode.getLastChild();
        return (NodeImpl)m_wrapperMap.get(wrappedLastChild);
    }

    /**
     * @see org.w3c.dom.Node#getLocalName()
     */
    public String getLocalName() {
        addCurrentObserver();

        return m_wrappedNode.getLocalName();
    }

    /**
     * @see org.w3c.dom.Node#getNamespaceURI()
     */
    public String getNamespaceURI() {
        addCurrentObserver();

        return m_wrappedNode.getNamespaceURI();
    }

    /**
     * @see org.w3c.dom.Node#getNextSibling()
     */
    public Node getNextSibling() {
        addCurrentObserver();

        Node wrappedSibling = m_wrappedNode.getNextSibling();
        return (NodeImpl)m_wrapperMap.get(wrappedSibling);
    }

    /**
     * @see org.w3c.dom.Node#getNodeName()
     */
    public String getNodeName() {
        addCurrentObserver();

        return m_wrappedNode.getNodeName();
    }

    /**
     * @see org.w3c.dom.Node#getNodeType()
     */
    public short getNodeType() {
        addCurrentObserver();

        return m_wrappedNode.getNodeType();
    }

    /**
     * @see org.w3c.dom.Node#getNodeValue()
     */
    public String getNodeValue() throws DOMException {
        addCurrentObserver();

        return m_wrappedNode.getNodeValue();
    }

    /**
     * @see org.w3c.dom.Node#getOwnerDocument()
     */
    public Document getOwnerDocument() {
        addCurrentObserver();

        Document wrappedDocument = m_wrappedNode.getOwnerDocument();
        // The owner document's wrapper must be a DocumentImpl, or this cast throws
        // ClassCastException.
        return (DocumentImpl)m_wrapperMap.get(wrappedDocument);
    }

    /**
     * @see org.w3c.dom.Node#getParentNode()
     */
    public Node getParentNode() {
        addCurrentObserver();

        Node wrappedParent = m_wrappedNode.getParentNode();
        return (NodeImpl)m_wrapperMap.get(wrappedParent);
    }

    /**
     * @see org.w3c.dom.Node#getPrefix()
     */
    public String getPrefix() {
        addCurrentObserver();

        return m_wrappedNode.getPrefix();
    }

    /**
     * @see org.w3c.dom.Node#getPreviousSibling()
     */
    public Node getPreviousSibling() {
        addCurrentObserver();

        Node wrappedSibling = m_wrappedNode.getPreviousSibling();
        return (NodeImpl)m_wrapperMap.get(wrappedSibling);
    }

    /**
     * @see org.w3c.dom.Node#hasAttributes()
     */
    public boolean hasAttributes() {
        addCurrentObserver();

        return m_wrappedNode.hasAttributes();
    }

    /**
     * @see org.w3c.dom.Node#hasChildNodes()
     */
    public boolean hasChildNodes() {
        addCurrentObserver();

        return m_wrappedNode.hasChildNodes();
    }

    /**
     * @see org.w3c.dom.Node#insertBefore(org.w3c.dom.Node, org.w3c.dom.Node)
     */
    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        // Both nodes must be wrappers, except that a null refChild appends at the end.
        if (newChild instanceof NodeImpl  &&  (refChild == null || refChild instanceof NodeImpl)) {
            Node wrappedNew = ((NodeImpl)newChild).getWrappedNode();
            Node wrappedRef = unwrap(refChild);
            m_wrappedNode.insertBefore(wrappedNew, wrappedRef);
            this.setChanged();
            this.notifyObservers();
            return newChild;
        }
        else
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "Wrong Document Error");
    }

    /**
     * @see org.w3c.dom.Node#isSupported(java.lang.String, java.lang.String)
     */
    public boolean isSupported(String feature, String version) {
        addCurrentObserver();

        return m_wrappedNode.isSupported(feature, version);
    }

    /**
     * @see org.w3c.dom.Node#normalize()
     */
    public void normalize() {
        throw new UnsupportedOperationException("Method normalize() not yet implemented");
    }

    /**
     * @see org.w3c.dom.Node#removeChild(org.w3c.dom.Node)
     */
    public Node removeChild(Node oldChild) throws DOMException {
        // A node that is not a wrapper is reported as NOT_FOUND_ERR.
        if (oldChild instanceof NodeImpl) {
            Node wrappedChild = ((NodeImpl)oldChild).getWrappedNode();
            m_wrappedNode.removeChild(wrappedChild);
            this.setChanged();
            this.notifyObservers();

            return oldChild;
        }
        else
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Node not found");
    }

    /**
     * @see org.w3c.dom.Node#replaceChild(org.w3c.dom.Node, org.w3c.dom.Node)
     */
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        // The new child takes the old one's place. Observers are notified twice, once by each
        // call.
        insertBefore(newChild, oldChild);
        return removeChild(oldChild);
    }

    /**
     * @see org.w3c.dom.Node#setNodeValue(java.lang.String)
     */
    public void setNodeValue(String nodeValue) throws DOMException {
        m_wrappedNode.setNodeValue(nodeValue);
        this.setChanged();
        this.notifyObservers();
    }

    /**
     * @see org.w3c.dom.Node#setPrefix(java.lang.String)
     */
    public void setPrefix(String prefix) throws DOMException {
        m_wrappedNode.setPrefix(prefix);
        this.setChanged();
        this.notifyObservers();
    }

    /**
     * Notify this Node's Observers of a change made through another wrapper
     */
    void notifyChanged() {
        this.setChanged();
        this.notifyObservers();
    }

    /**
     * Register the currently active Observer, if any, with this Node
     */
    private void addCurrentObserver() {
        // The null check is needed because Observable.addObserver throws NullPointerException on
        // null.
        Observer current = m_observerSource.getActiveObserver();
        if (current != null)
            this.addObserver(current);
    }

    /**
     * Retrieve the Node wrapped by this Node
     * @return the wrapped Node
     */
    public Node getWrappedNode() {
        return m_wrappedNode;
    }

    /**
     * A native node knows only native nodes, so a wrapper handed to it is first unwrapped
     * @param node a wrapper, a native node or null
     * @return the wrapped node of a wrapper, else the node itself
     */
    static Node unwrap(Node node) {
        return node instanceof NodeImpl ? ((NodeImpl)node).getWrappedNode() : node;
    }

    /**
     * Wrap a Node and its children
     * @param node the Node to be wrapped
     * @param deep whether to wrap children
     */
    private void wrapNode(Node node, boolean deep) {
        // Each wrapper constructor registers itself in the map, so the new objects need no
        // reference kept. A document node gets no wrapper, and unlisted node types throw.
        switch (node.getNodeType()) {
        case Node.ATTRIBUTE_NODE:
            new AttrImpl((Attr)node, m_observerSource, m_wrapperMap);
            break;
        case Node.CDATA_SECTION_NODE:
            new CDATASectionImpl((CDATASection)node, m_observerSource, m_wrapperMap);
            break;
        case Node.COMMENT_NODE:
            new CommentImpl((Comment)node, m_observerSource, m_wrapperMap);
            break;
        case Node.DOCUMENT_FRAGMENT_NODE:
            new DocumentFragmentImpl((DocumentFragment)node, m_observerSource, m_wrapperMap);
            break;
        case Node.DOCUMENT_NODE:
            break;
        case Node.ELEMENT_NODE:
            new ElementImpl((Element)node, m_observerSource, m_wrapperMap);
            break;
        case Node.ENTITY_REFERENCE_NODE:
            new EntityReferenceImpl((EntityReference)node, m_observerSource, m_wrapperMap);
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            new ProcessingInstructionImpl((ProcessingInstruction)node, m_observerSource, m_wrapperMap);
            break;
        case Node.TEXT_NODE:
            new TextImpl((Text)node, m_observerSource, m_wrapperMap);
            break;
        default:
            throw new UnsupportedOperationException("Node type not yet supported: " + node.getNodeType());
        }

        // Attributes are wrapped as well as children, so later getAttributes lookups find wrappers
        // for them.
        if (deep) {
            NodeList children = node.getChildNodes();
            int n = children.getLength();
            for (int i = 0; i < n; i++) {
                Node current = children.item(i);
                wrapNode(current, true);
            }
            NamedNodeMap attributes = node.getAttributes();
            if (attributes != null) {
                n = attributes.getLength();
                for (int i = 0; i < n; i++) {
                    Node current = attributes.item(i);
                    wrapNode(current, true);
                }
            }    
        }
    }

    /**
     * User data reads register the observer like other reads.
     */
    public Object getUserData(String key) {
        addCurrentObserver();
        return m_wrappedNode.getUserData(key);
    }

    /**
     * Setting user data counts as a change, so observers are notified even though the tree is
     * unchanged.
     */
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        Object response = m_wrappedNode.setUserData(key, data, handler);
        setChanged();
        notifyObservers();
        return response;
    }

    public Object getFeature(String feature, String version) {
        addCurrentObserver();
        return m_wrappedNode.getFeature(feature, version);
    }

    public boolean isEqualNode(Node arg) {
        addCurrentObserver();
        return m_wrappedNode.isEqualNode(unwrap(arg));
    }

    public boolean isSameNode(Node arg) {
        addCurrentObserver();
        return m_wrappedNode.isSameNode(unwrap(arg));
    }

    /**
     * The three namespace lookups do not register the active observer, so a reader that used only
     * these is not notified of later changes.
     */
    public String lookupNamespaceURI(String prefix) {
        return m_wrappedNode.lookupNamespaceURI(prefix);
    }

    public String lookupPrefix(String namespaceURI) {
        return m_wrappedNode.lookupPrefix(namespaceURI);
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        return m_wrappedNode.isDefaultNamespace(namespaceURI);
    }

        public String getTextContent() {
        addCurrentObserver();
        return m_wrappedNode.getTextContent();
    }

    public void setTextContent(String textContent) {
        m_wrappedNode.setTextContent(textContent);
        // The text child that this makes needs a wrapper like any other child.
        Node child = m_wrappedNode.getFirstChild();
        if (child != null && !m_wrapperMap.containsKey(child)) {
            wrapNode(child, true);
        }
        setChanged();
        notifyObservers();
    }

    public short compareDocumentPosition(Node other) {
        addCurrentObserver();
        return m_wrappedNode.compareDocumentPosition(unwrap(other));
    }

        public String getBaseURI() {
        addCurrentObserver();
        return m_wrappedNode.getBaseURI();
    }    
}
