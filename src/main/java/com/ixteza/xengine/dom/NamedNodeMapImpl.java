package com.ixteza.xengine.dom;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Basic NamedNodeMap implementation backed by a hash map.  Nodes are keyed
 * by node name, or by "namespace>name" for namespaced nodes.
 *
 */
public class NamedNodeMapImpl
	implements NamedNodeMap
{
	private Map nodes = new HashMap();
	
	/**
	 * Default constructor
	 *
	 */
	NamedNodeMapImpl()
	{
	}
	
	/**
	 * Return the number of named nodes available
	 * @return int
	 */
	public int getLength()
	{
		return nodes.size();
	}
	
	/**
	 * Get a named node
	 * @param nodeName name of the node to retrieve
	 * @return Node returns the named node, null if not found
	 */
	public Node getNamedItem(String nodeName)
	{
		return (Node)nodes.get(nodeName);
	}
	
	/**
	 * Get a named node with an associated namespace
	 * @param namespace
	 * @param name
	 * @return Node if found otherwise null
	 */
	public Node getNamedItemNS(String namespace, String name)
	{
		// A null namespace becomes the text "null" in the key, so "null>name" is looked up. Items
		// added with setNamedItem are keyed by plain name and are not found here.
		return (Node)nodes.get(namespace+">"+name);		
	}
	
	/**
	 * Get a node by index.  The bulk of this work is done via converting the hash into a vector.  Not a cheap call.
	 * @param index index of the node to be retrieved
	 * @return Node returns the item if possible otherwise null
	 */
	
	public Node item(int index)
	{
		// Out-of-range indexes give null, not an exception.
		if(index<0 || index>=nodes.size()) {
			return null;
		}
		Collection c = nodes.values();
		// Copies all values on every call, so looping over item() costs quadratic time. The order
		// follows hash iteration and can change after any put or remove.
		Vector v = new Vector(c);
		return (Node)v.get(index);
	}
	
	/**
	 * Remove a named node
	 * @param name
	 * @return Node of the removed node.  If not found then null
	 * @exception DOMException
	 */
	public Node removeNamedItem(String name) throws DOMException
	{
		return (Node)nodes.remove(name);
	}
	
	/**
	 * Remove a named node, with a namespace scope
	 * @param namespace
	 * @param name
	 * @return Node returns the node if found otherwise null
	 * @exception DOMException
	 */
	public Node removeNamedItemNS(String namespace, String name) throws DOMException
	{
		return (Node)nodes.remove(namespace+">"+name);
	}
	
	/**
	 * Add a node to the named nodes.
	 * @param node
	 * @return Node the node that was added
	 * @exception DOMException
	 */
	public Node setNamedItem(Node node) throws DOMException
	{
		// A node with the same name replaces the earlier one. The new node is returned, not the
		// replaced one.
		nodes.put(node.getNodeName(),node);
		return node;
	}
	
	/**
	 * Add a node to the named node map with a namespace
	 * @param node
	 * @return Node the node that was added
	 * @exception DOMException
	 */
	public Node setNamedItemNS(Node node) throws DOMException
	{
		// Keyed by namespace plus local name, as getNamedItemNS and removeNamedItemNS look it up.
		nodes.put(node.getNamespaceURI()+">"+node.getLocalName(),node);
		return node;
	}
}
