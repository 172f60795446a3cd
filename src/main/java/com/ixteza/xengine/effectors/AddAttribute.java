package com.ixteza.xengine.effectors;

import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <P>
 * The AddAttribute class adds an attribute to the selected element.
 *<br><b>attribute</b> - specifies the name of the attribute to be added <br>
 *<br><b>value</b> - specifies the value of the attribute to be added<br>
 *<table>
 *
 * <th> XengineName </th>
 *<th>Type</th>
 *<th>Required?</th>
 * <th>Default Value</th>
 * <th>Description</th>
 *
 *<tr><td> xpath </td><td> XPath </td><td> Yes </td><td> n/a </td><td>The xpath to the element to which the attribute will be added.</td></tr>
 *<tr><td> attribute </td><td> String </td><td> Yes </td><td> n/a </td><td>The name of the attribute to be added.</td></tr>
 *<tr><td> value </td><td> String </td><td> No </td><td> An empty String ("") </td><td>The value of the attribute to be added.</td></tr>
 *</table>
 * </P>
 */
public class AddAttribute extends BaseEffector
{
    /**
     * <P>Specifies the selected element. This is only set in the setParams method.</P>
     */
    private XPath elementXPath;

    /**
     * <P>Specifies the attribute name to be added.</P>
     */
    private String attributeName;

    /**
     * <P>Specifies the value for the attribute.</P>
     */
    private String attributeValue = "";

    /**
     * <P>Adds the attribute to the element selected from the context node.</P>
     * @param context The current context node
     */
    public void effect(Node context)
    {
        // Failures are logged and swallowed, so one bad attribute never aborts the rule's other
        // effects.
        try
        {
            // Only the first matching node is used; with no match this is null.
            Node insert = elementXPath.selectSingleNode(context);
            // A null or non-element match (text, attribute, document) fails this test and is only
            // logged.
            if(insert instanceof Element)
            {
                Element insertElement = (Element)insert;
                insertElement.setAttribute(attributeName, attributeValue);
            }
            else
            {
                // No match is logged at info level, not as an error, because the effector just
                // does nothing.
                if(getRuleBase().getXLog().isInfo(getRuleBase().getAgentId()))
                {
                    String[][] dynamicMessage = {{"Rule ID", getRule().getID()}, {"Result ID", getID()}, {"XPath", elementXPath.toString()}};
                    getRuleBase().getXLog().info(getRuleBase().getAgentId(), "XEngine.Effectors.XPathReturnedNull", dynamicMessage);
                }

            }
        }
        catch(XPathException e)
        {
            if(getRuleBase().getXLog().isWarning(getRuleBase().getAgentId()))
            {
                String[][] dynamicMessage = {{"Rule ID", getRule().getID()}, {"Result ID", getID()}, {"XPath", e.getXPathStr()}};
                getRuleBase().getXLog().warning(getRuleBase().getAgentId(), "XEngine.Effectors.UnableToApplyXPath", dynamicMessage, e);
            }
        }
        catch(DOMException e)
        {
            // setAttribute throws DOMException for an illegal attribute name or a read-only
            // element. Unlike the XPath branch, this warning is written without first checking the
            // level.
            String[][] dynamicMessage = {{"Rule ID", getRule().getID()}, {"Result ID", getID()}};
            getRuleBase().getXLog().warning(getRuleBase().getAgentId(), "XEngine.Effectors.IllegalDOMOperation", dynamicMessage, e);
        }
    }

    /**
     * <P>Sets the parameters for the effector.</P>
     *
     * @param params Parameters to set
     * @exception IncorrectParameterException If the parameters are not formatted properly
     */
    public void setParams(Object params[]) throws IncorrectParameterException
    {
        //Check for the appropriate number of params
        if(params.length < 2)
        {
            // Extra parameters beyond three are not rejected here.
            throw new IncorrectParameterException("Error: Incorrect number of parameters.");
        }

        //Check if the first parameter is an XPath object
        Object tempElementXPath = ((Param)params[0]).getValue();
        // A null value also fails this test and is rejected.
        if(tempElementXPath instanceof XPath)
        {
            elementXPath = (XPath)tempElementXPath;
        }
        else
        {
            throw new IncorrectParameterException("First Parameter of incorrect type.");
        }

        //Check if the second parameter is a string
        Object tempAttributeName = ((Param)params[1]).getValue();
        if(tempAttributeName instanceof String)
        {
            attributeName = (String)tempAttributeName;
        }
        else
        {
            throw new IncorrectParameterException("Second Parameter of incorrect type.");
        }

        // The value is read only when exactly three params are given; otherwise the empty-string
        // default is kept.
        if(params.length == 3)
        {
            //Check of the third parameter is a string
            Object tempAttributeValue = ((Param)params[2]).getValue();
            // An explicit null value is rejected rather than falling back to the default.
            if(tempAttributeValue instanceof String)
            {
                attributeValue = (String)tempAttributeValue;
            }
            else
            {
                throw new IncorrectParameterException("Third Parameter of incorrect type.");
            }
        }
    }
}
