package com.ixteza.xengine.dom;

import java.util.Map;
import java.util.Observer;

import org.w3c.dom.DOMException;
import org.w3c.dom.Text;

/**
 * A DOM Text that relays all accesses to a wrapped Text.
 * Optionally sends all read accesses to an ObserverSource
 *
 */
public class TextImpl extends CharacterDataImpl implements Text {

    /**
     * The wrapped Text
     */
    private  Text m_wrappedNode;

    /**
     * The source of Observers for read accesses
     */
    private  ObserverSource m_observerSource;


    /**
     * Map of wrapped Nodes to their wrappers
     */
    private Map m_wrapperMap;

    /**
     * Constructor
     * @param wrappedNode the Text to be wrapped
     * @param observerSource the source of Observers for read accesses
     * @param wrapperMap the map of wrapped Nodes to their wrappers
     */
    TextImpl(Text wrappedNode, ObserverSource observerSource, Map wrapperMap) {
        // The typed copy lets Text-specific methods be called without casting.
        super(wrappedNode, observerSource, wrapperMap);
        m_wrappedNode = wrappedNode;
        m_observerSource = observerSource;
        m_wrapperMap = wrapperMap;
    }

    /**
     * @see org.w3c.dom.Text#splitText(int)
     */
    public Text splitText(int offset) throws DOMException {
        // The new node split off by splitText gets its own wrapper, registered in the map so
        // sibling and child lookups find it. Only this node's observers are notified, not the new
        // node's.
        Text newText = m_wrappedNode.splitText(offset);
        TextImpl newWrappedText = new TextImpl(newText, m_observerSource, m_wrapperMap);
        this.setChanged();
        this.notifyObservers();
        return newWrappedText;
    }
    
    /**
     * Register the currently active Observer, if any, with this Node
     */
    private void addCurrentObserver() {
        // The inherited method is private in NodeImpl, so this class keeps its own copy over its
        // own fields.
        Observer current = m_observerSource.getActiveObserver();
        if (current != null)
            this.addObserver(current);
    }

    public boolean isElementContentWhitespace() {
        addCurrentObserver();
        return m_wrappedNode.isElementContentWhitespace();
    }

    public String getWholeText() {
        addCurrentObserver();
        return m_wrappedNode.getWholeText();
    }

    public Text replaceWholeText(String content) {
        Text newText = m_wrappedNode.replaceWholeText(content);
        // A node that already has a wrapper keeps it, and empty content leaves no node at all.
        TextImpl newWrappedText = (TextImpl)m_wrapperMap.get(newText);
        if (newText != null && newWrappedText == null) {
            newWrappedText = new TextImpl(newText, m_observerSource, m_wrapperMap);
        }
        this.setChanged();
        this.notifyObservers();
        return newWrappedText;
    }
}
