package com.ixteza.xengine.dom;

import java.util.Map;

import org.w3c.dom.DocumentFragment;

/**
 * Typed wrapper for document fragments. All behaviour is inherited from NodeImpl.
 */
public class DocumentFragmentImpl extends NodeImpl implements DocumentFragment {

	public DocumentFragmentImpl(DocumentFragment wrappedNode, ObserverSource observerSource, Map wrapperMap) {
		super(wrappedNode, observerSource, wrapperMap);
	}
    
	// No further methods needed; the class provides proper typing
	// for wrapped document fragments.
}
