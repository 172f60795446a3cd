/*
 * Wraps a native W3C DOM Document so that reads attach the caller's active observer and node
 * lookups return wrapper objects instead of native nodes. The constructor walks the whole native
 * tree through wrapNode and builds a wrapper for every node. Those wrappers are later reached only
 * through the shared m_wrapperMap, which is keyed by native node and handed to every wrapper this
 * class creates. Factory methods create the native node first and then its wrapper, while query
 * methods ask the native document and translate each result through the map.
 */
package com.ixteza.xengine.dom;

import java.util.Map;
import java.util.Observer;
import java.util.WeakHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class DocumentImpl
    extends NodeImpl
    implements Document {

    /**
     * Sizing for m_wrapperMap, which gets one entry per wrapped node while the constructor walks
     * the tree.
     */
    private static final int CAPACITY=200;
    private static final float LOADFACTOR=0.75f;
    private Document m_wrappedDocument;
    private ObserverSource m_observerSource;

    /**
     * Lookup from native node to wrapper, shared with every wrapper of this document; the keys are
     * held weakly, so an entry can disappear once its native node is otherwise unreachable.
     */
    private Map m_wrapperMap = new WeakHashMap(CAPACITY, LOADFACTOR);

    /**
     * Field initializers run after the implicit super() call and before this body, so m_wrapperMap
     * already exists when it is passed up; m_observerSource must be set before wrapNode, since
     * every wrapper it builds is given that value.
     */
    public DocumentImpl(Document wrappedDocument, ObserverSource os) {
        super.setWrapperMap(m_wrapperMap);
        super.setWrappedNode(wrappedDocument);
        super.setObserverSource(os);
        m_wrappedDocument = wrappedDocument;
        m_observerSource = os;
        //Wrapping the document will wrap all of the children
        wrapNode(m_wrappedDocument,true);
    }
    /**
     * Each create method makes the native node in the wrapped document and returns a new wrapper
     * that shares this document's observer source and map; nothing is notified, since the new node
     * is not yet in the tree.
     */
    public Attr createAttribute(String name) throws DOMException {
        Attr attr = m_wrappedDocument.createAttribute(name);
        return new AttrImpl(attr,m_observerSource,m_wrapperMap);
    }
    public Attr createAttributeNS(String namespaceURI, String localName) throws DOMException {
        Attr attr = m_wrappedDocument.createAttributeNS(namespaceURI,localName);
        return new AttrImpl(attr,m_observerSource,m_wrapperMap);
    }
    public CDATASection createCDATASection(String data) throws DOMException {
        CDATASection cs = m_wrappedDocument.createCDATASection(data);
        return new CDATASectionImpl(cs,m_observerSource,m_wrapperMap);
    }
    public Comment createComment(String data) {
        Comment comment = m_wrappedDocument.createComment(data);
        return new CommentImpl(comment,m_observerSource,m_wrapperMap);
    }
    public DocumentFragment createDocumentFragment() {
        DocumentFragment df = m_wrappedDocument.createDocumentFragment();
        return new DocumentFragmentImpl(df,m_observerSource,m_wrapperMap);
    }
    public Element createElement(String name) throws DOMException {
        Element wrappedElement = m_wrappedDocument.createElement(name);
        return new ElementImpl(wrappedElement,m_observerSource,m_wrapperMap);
    }
    public Element createElementNS(String namespaceURI, String localName) throws DOMException {
        Element wrappedElement = m_wrappedDocument.createElementNS(namespaceURI,localName);
        return new ElementImpl(wrappedElement,m_observerSource,m_wrapperMap);
    }
    public EntityReference createEntityReference(String ref) throws DOMException {
        EntityReference er = m_wrappedDocument.createEntityReference(ref);
        return new EntityReferenceImpl(er,m_observerSource,m_wrapperMap);
    }
    public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
        ProcessingInstruction pi = m_wrappedDocument.createProcessingInstruction(target,data);
        return new ProcessingInstructionImpl(pi,m_observerSource,m_wrapperMap);
    }
    public Text createTextNode(String data) {
        Text text = m_wrappedDocument.createTextNode(data);
        return new TextImpl(text,m_observerSource,m_wrapperMap);
    }
    public DocumentType getDoctype() {
        throw new UnsupportedOperationException("Method getDoctype() not yet implemented.");
    }
    /**
     * The root's wrapper is looked up, not built, so every call returns the same wrapper object,
     * or null when no wrapper is found.
     */
    public Element getDocumentElement() {
        addCurrentObserver();
        Element wrappedElement = m_wrappedDocument.getDocumentElement();
        return (ElementImpl)m_wrapperMap.get(wrappedElement);
    }
    /**
     * Unlike the other queries, this one attaches no observer; the native match is translated to
     * its wrapper, or null when there is none.
     */
    public Element getElementById(String id) {
        Element e = m_wrappedDocument.getElementById(id);
        return (ElementImpl)m_wrapperMap.get(e);
    }
    /**
     * First attaches the active observer to the document and to every element below it, matching
     * or not, so a later change anywhere in the tree reaches it. Then the result list is built
     * from the wrappers of the native matches, in the order the native list gives them.
     */
    public NodeList getElementsByTagName(String name) {
        addCurrentObserver();
        NodeList elements = m_wrappedDocument.getElementsByTagName("*");
        int n = elements.getLength();
        ElementImpl current;
        for(int i=0;i<n;i++) {
            current = (ElementImpl)m_wrapperMap.get(elements.item(i));
            current.addCurrentObserver();
        }
        NodeListImpl nodes = new NodeListImpl();
        elements = m_wrappedDocument.getElementsByTagName(name);
        n=elements.getLength();
        for(int i=0;i<n;i++) {
            nodes.addNode((NodeImpl)m_wrapperMap.get(elements.item(i)));
        }
        return nodes;
    }
    /**
     * Same two passes as getElementsByTagName; the "*","*" query reaches every element in any
     * namespace for the observer pass.
     */
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        addCurrentObserver();
        NodeList elements = m_wrappedDocument.getElementsByTagNameNS("*","*");
        int n = elements.getLength();
        ElementImpl current;
        for(int i=0;i<n;i++) {
            current = (ElementImpl)m_wrapperMap.get(elements.item(i));
            current.addCurrentObserver();
        }
        NodeListImpl nodes = new NodeListImpl();
        elements = m_wrappedDocument.getElementsByTagNameNS(namespaceURI,localName);
        n=elements.getLength();
        for(int i=0;i<n;i++) {
            nodes.addNode((NodeImpl)m_wrapperMap.get(elements.item(i)));
        }
        return nodes;
    }
    /**
     * A wrapper is unwrapped first so the native document imports a native node, and a foreign
     * node is imported as it is; either way the caller gets a wrapper from this document's map.
     */
    public Node importNode(Node node, boolean deep) throws DOMException {
        if(node instanceof NodeImpl) {
            return importNativeNode(((NodeImpl)node).getWrappedNode(),deep);
        } else {
            return importNativeNode(node,deep);
        }
    }
    private Node importNativeNode(Node node, boolean deep) {
        Node imported = m_wrappedDocument.importNode(node,deep);
        // All that the import copied gets a wrapper: with deep false the node and its attributes,
        // with deep true its whole subtree too.
        wrapNode(imported,true);
        return (NodeImpl)m_wrapperMap.get(imported);
    }
    /**
     * Returned as it is: the native implementation object, not a wrapper.
     */
    public DOMImplementation getImplementation() {
        return m_wrappedDocument.getImplementation();
    }
    public Node cloneNode(boolean deep) {
        throw new UnsupportedOperationException("Method cloneNode() not yet implemented for Documents.");
    }

    public String getInputEncoding() {
        return m_wrappedDocument.getInputEncoding();
    }
    public String getXmlEncoding() {
        return m_wrappedDocument.getXmlEncoding();
    }
    public boolean getXmlStandalone() {
        return m_wrappedDocument.getXmlStandalone();
    }
    public boolean getStrictErrorChecking() {
        return m_wrappedDocument.getStrictErrorChecking();
    }
    public String getXmlVersion() {
        return m_wrappedDocument.getXmlVersion();
    }
    public String getDocumentURI(){
        return m_wrappedDocument.getDocumentURI();
    }

    public void setXmlStandalone(boolean xmlStandalone) {
        throw new UnsupportedOperationException("Method setXmlStandalone() not yet implemented.");
    }
    public void setXmlVersion(String xmlVersion) {
        throw new UnsupportedOperationException("Method setXmlVersion() not yet implemented.");
    }
    public void setStrictErrorChecking(boolean strictErrorChecking) {
        throw new UnsupportedOperationException("Method setStrictErrorChecking() not yet implemented.");
    }
    public void setDocumentURI(String documentURI) {
        throw new UnsupportedOperationException("Method setDocumentURI() not yet implemented.");
    }


    public Node adoptNode(Node source) {
        throw new UnsupportedOperationException("Method adoptNode() not yet implemented.");
    }
    public DOMConfiguration getDomConfig() {
        return m_wrappedDocument.getDomConfig();
    }
    public void normalizeDocument() {
        throw new UnsupportedOperationException("Method normalizeDocument() not yet implemented.");
    }
    public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
        // Only wrappers are accepted, as in the other write methods.
        if(!(n instanceof NodeImpl)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,"Wrong Document Error");
        }
        NodeImpl wrapper = (NodeImpl)n;
        Node renamed = m_wrappedDocument.renameNode(wrapper.getWrappedNode(),namespaceURI,qualifiedName);
        // A node renamed in place keeps its wrapper. A node the DOM had to replace gets a wrapper
        // of its own; its children and attributes are moved over, wrappers and all.
        if(renamed != wrapper.getWrappedNode()) {
            wrapNode(renamed,false);
        }
        // Notification goes through the old wrapper, so observers attached to it hear of the
        // rename even when a different wrapper is returned.
        wrapper.notifyChanged();
        return (NodeImpl)m_wrapperMap.get(renamed);
    }
    /**
     * Attaches the ObserverSource's active observer, if there is one, to this document; when no
     * observer is active, the read is not tracked.
     */
    private void addCurrentObserver() {
        Observer current = m_observerSource.getActiveObserver();
        if(null!=current) {
            addObserver(current);
        }
    }

    /**
     * Builds the wrapper for node and, when deep, recursively for its children and then its
     * attributes. The objects made by new are not kept here, so later lookups depend on finding
     * them in m_wrapperMap.
     */
    private void wrapNode(Node node, boolean deep)
    {
        switch(node.getNodeType()) {
        case Node.ATTRIBUTE_NODE:
            new AttrImpl((Attr)node,m_observerSource,m_wrapperMap);
            break;
        case Node.CDATA_SECTION_NODE:
            new CDATASectionImpl((CDATASection)node,m_observerSource,m_wrapperMap);
            break;
        case Node.COMMENT_NODE:
            new CommentImpl((Comment)node,m_observerSource,m_wrapperMap);
            break;
        case Node.DOCUMENT_FRAGMENT_NODE:
            new DocumentFragmentImpl((DocumentFragment)node,m_observerSource,m_wrapperMap);
            break;
        // The document's wrapper is this object, so none is created; its children are still walked
        // when deep.
        case Node.DOCUMENT_NODE:
            break;
        case Node.ELEMENT_NODE:
            new ElementImpl((Element)node,m_observerSource,m_wrapperMap);
            break;
        case Node.ENTITY_REFERENCE_NODE:
            new EntityReferenceImpl((EntityReference)node,m_observerSource,m_wrapperMap);
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            new ProcessingInstructionImpl((ProcessingInstruction)node,m_observerSource,m_wrapperMap);
            break;
        case Node.TEXT_NODE:
            new TextImpl((Text)node,m_observerSource,m_wrapperMap);
            break;
        // Any other type, such as a document type or entity node, stops the walk with
        // UnsupportedOperationException and leaves the wrappers already made in the map.
        default:
            throw new UnsupportedOperationException("Node type not yet supported: "+node.getNodeType());
            
        }
        if(deep)
        {
            NodeList children = node.getChildNodes();
            int n = children.getLength();
            Node current;
            for(int i=0; i<n;i++)
            {
                current = children.item(i);
                wrapNode(current,true);
            }
            // Only element nodes return a non-null map here, so attributes are wrapped for
            // elements alone, and each attribute's own text children through the recursive call.
            NamedNodeMap attributes = node.getAttributes();
            if(null!=attributes) {
                n = attributes.getLength();
                for(int i=0;i<n;i++) {
                    current = attributes.item(i);
                    wrapNode(current,true);
                }
            }
        }
    }
}
