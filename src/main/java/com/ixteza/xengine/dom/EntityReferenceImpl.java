/*
 * Wraps a native entity reference with only NodeImpl's behaviour, passing the node, observer
 * source and shared map straight to it.
 */
package com.ixteza.xengine.dom;

import java.util.Map;

import org.w3c.dom.EntityReference;

public class EntityReferenceImpl
    extends NodeImpl
    implements EntityReference {

    public EntityReferenceImpl(EntityReference wrappedNode, ObserverSource observerSource, Map wrapperMap) {
        super(wrappedNode,observerSource,wrapperMap);
    }

}
