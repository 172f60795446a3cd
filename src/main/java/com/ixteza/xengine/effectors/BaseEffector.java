package com.ixteza.xengine.effectors;

import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.xengine.core.Rule;
import com.ixteza.xengine.core.RuleBase;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <P>Abstract Effectors class implements the Effector interface and is the superclass for all
 * Effectors.</P>
 *
 *
 */
abstract class BaseEffector implements Effector
{
    /** Rule that the result is associated with */
    private Rule rule;

    /** RuleBase to access result */
    private RuleBase rb;

    /** Result's ID */
    private String id;

    /** Update method for with the result; REPLACE replaces the context node, anything else appends to it */
    private int update = APPEND;

    /** Boolean if the result can be applied in parallel */
    private boolean parallel;

    /**
     * <p>Sets the rule for the result.</p>
     *
     * @param rule Rule for the Result being run.
     */
    public void setRule(Rule rule)
    {
        this.rule = rule;
    }

    /**
     * <p>Gets the rule for the result.</p>
     *
     * @return Rule associated with the Result being run.
     */
    public Rule getRule()
    {
        return this.rule;
    }

    /**
     * <p>Sets the rule base for the result.</p>
     *
     * @param rb RuleBase for the Result being run
     */
    public void setRuleBase(RuleBase rb)
    {
        this.rb = rb;
    }

    /**
     * <p>Gets the rule base for the result.</p>
     *
     * @return RuleBase for the Result being run
     */
    public RuleBase getRuleBase()
    {
        return this.rb;
    }

    /**
     * <p>Sets the ID of the result.</p>
     *
     * @param id ID of the result being run
     */
    public void setID(String id)
    {
        this.id = id;
    }

    /**
     * <p>Gets the ID of the result.</p>
     *
     * @return ID of the result being run
     */
    public String getID()
    {
        return this.id;
    }

    /**
     * <p>Sets the update type.</p>
     * @param update Type of update to use when applying the result
     */
    public void setUpdate(int update)
    {
        this.update = update;
    }

    /**
     * <p>Gets the update type.</p>
     * @return Update type to use when applying the result
     */
    public int getUpdate()
    {
        return this.update;
    }

    /**
     * <p>Sets whether the result can be applied in parallel.</p>
     * @param parallel If the Result can be applied in parallel
     */
    public void setParallel(boolean parallel)
    {
        this.parallel = parallel;
    }

    /**
     * <p>Gets whether the result can be applied in parallel.</p>
     * @return True if the Result can be applied in parallel
     */
    public boolean getParallel()
    {
        return this.parallel;
    }

    /**
     * <P>Updates target element with <code>dataToInsert</code> based on update method.</P>
     *
     * @param dataToInsert Node to insert into target
     * @param context Target node that will be updated
     * @return True if the target was updated
     */
    protected boolean setOutput(Node dataToInsert, Node context)
    {
        //If document, get the document element
        Node data = dataToInsert;

        // A Document is swapped for its root element, since DOM cannot import a whole Document. A
        // Document with no root gives null and nothing is written.
        if (data != null && data instanceof Document)
            data = ((Document)data).getDocumentElement();

        //Update output
        if (data != null && context != null)
        {
            Node insertLocation = context;

            // Only REPLACE replaces; APPEND (the default) and every other value append to the
            // context node.
            switch(update)
            {
                //Replace: remove the context node and insert into its parent
                case REPLACE:
                    // A context with no parent (a Document or a detached node) cannot be replaced,
                    // so the data is appended into the context itself.
                    Node contextParent = context.getParentNode();
                    if (contextParent != null)
                    {
                        // The new data is appended at the end of the parent, not at the replaced
                        // node's old position.
                        contextParent.removeChild(context);
                        insertLocation = contextParent;
                    }
                    break;
            }

            Document insertDoc = DOMUtils.getOwnerDocument(insertLocation);

            // A document can hold only one element, so remove the existing
            // document element before appending the new one
            if(insertLocation instanceof Document)
            {
                Node docElement = ((Document)insertLocation).getDocumentElement();
                if (docElement != null)
                    insertLocation.removeChild(docElement);
            }

            // The deep import copies data into the target's document, so nodes built in another
            // document can be appended.
            Node importedNode = insertDoc.importNode(data,true);

            // An attribute is set on the target element rather than appended as a child.
            if (importedNode instanceof Attr)
                ((Element)insertLocation).setAttributeNodeNS((Attr)importedNode);
            else
                insertLocation.appendChild(importedNode);

            return true;
        }

        // Reached when the data or the target is null, for example when the output XPath matched
        // nothing.
        return false;
    }

    /**
     * <P>Applies the effector based on RuleBase's context node.</P>
     */
    public void effect()
    {
        // Uses whatever node the rule base currently holds as context.
        effect(rb.getContextNode());
    }

    /**
     * <p>Applies the effector based on the specified node.</p>
     * @param node The context node
     */
    public abstract void effect(Node node);
}
