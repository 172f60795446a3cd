package com.ixteza.xengine.dom;

import java.util.Map;

import org.w3c.dom.Comment;

/**
 * Typed wrapper for comments. All behaviour is inherited from CharacterDataImpl.
 */
public class CommentImpl extends CharacterDataImpl implements Comment {

	public CommentImpl(Comment wrappedNode, ObserverSource observerSource, Map wrapperMap) {
		super(wrappedNode, observerSource, wrapperMap);
	}
    
	// No further methods needed; the class provides proper typing
	// for wrapped comments.
}
