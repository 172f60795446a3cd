package com.ixteza.xengine.dom;

import java.util.Map;

import org.w3c.dom.CDATASection;

/**
 * Typed wrapper for CDATA sections. All behaviour is inherited from TextImpl.
 */
public class CDATASectionImpl extends TextImpl implements CDATASection {

	CDATASectionImpl(CDATASection wrappedNode, ObserverSource observerSource, Map wrapperMap) {
		super(wrappedNode, observerSource, wrapperMap);
	}
	
	// No further methods needed; the class provides proper typing
	// for wrapped CDATA sections.
}
