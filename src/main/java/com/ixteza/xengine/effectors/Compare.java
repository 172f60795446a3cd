package com.ixteza.xengine.effectors;

import com.ixteza.utils.FileUtils;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xengine.dom.NodeImpl;
import com.ixteza.xpath.XPath;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.custommonkey.xmlunit.DetailedDiff;
import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.Difference;
import org.custommonkey.xmlunit.NodeDetail;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <P>
 * The compare effector.  This requires the following parameters:
 *<br> <b>string or xpath</b> - file name, xpath to a file name, or xpath to the source node 
 *<br> <b>string or xpath</b> - file name, xpath to a file name, or xpath to the target node 
 *<br> <b>xpath</b> - the xpath to hold the comparison results
 *<br> <b>string</b> (optional) - "true" for detailed results
 *<br> The <b>result of the comparison</b> appears in the farm as a CompareResults element
 *   holding a Result element (identical, similar or different) and a DetailedResults element.
 * </P>
 *
 */
public class Compare extends BaseEffector
{
    /**
     * <p>The source document file name.</p>
     */
    private String sourceFileName;

    /**
     * <P>Specifies the XPath for the source element.</P>
     */
    private XPath sourceXPath;

    /**
     * <p>The source document file name provided by an XPath.</p>
     */
    private XPath sourceFileXPath;

    /**
     * <p>The target document file name.</p>
     */
    private String targetFileName;

    /**
     * <P>Specifies the XPath for the target element.</P>
     */
    private XPath targetXPath;

    /**
     * <p>The target document file name provided by an XPath.</p>
     */
    private XPath targetFileXPath;

    /**
     * <P>Specifies the XPath for the node to hold the comparison results.</P>
     */
    private XPath outputXPath;

    /**
     * <P>Determines whether the results display detailed information.</P>
     */
    private boolean detailedOutput;

    /**
     * <P>Sets up the effector and parses the parameters.</P>
     * @param params The parameter to be used
     */
    public void setParams(Object[] params) throws IncorrectParameterException
    {
        //Check for the appropriate number of params
        if(params.length < 3 || params.length > 4)
            throw new IncorrectParameterException("Incorrect number of parameters.");

		//check if we are using file names or xpath
        Object firstParam = ((Param)params[0]).getValue();
        // A String is a file name, resolved against the rule base's system ID here. The rule base
        // must therefore be set before setParams.
        if( firstParam instanceof String )
            sourceFileName = FileUtils.makeAbsolute((String)firstParam, getRuleBase().getSystemID());
        else if( firstParam instanceof XPath && ((Param)params[0]).getName().equals("xpath_to_source_file"))
            sourceFileXPath = (XPath) firstParam;
        else if( firstParam instanceof XPath )
            sourceXPath = (XPath) firstParam;
        else
            throw new IncorrectParameterException("Problem with first parameter - not a String or an Xpath.");

		//check if we are using file names or xpath
        Object secondParam = ((Param)params[1]).getValue();
        // Same rules as the source: String is a file, the param name "xpath_to_target_file" marks
        // a file XPath, any other XPath selects a node.
        if( secondParam instanceof String )
            targetFileName = FileUtils.makeAbsolute((String)secondParam, getRuleBase().getSystemID());
        else if( secondParam instanceof XPath && ((Param)params[1]).getName().equals("xpath_to_target_file"))
            targetFileXPath = (XPath) secondParam;
        else if( secondParam instanceof XPath )
            targetXPath = (XPath) secondParam;
        else
            throw new IncorrectParameterException("Problem with second parameter - not a String or an Xpath.");

        //check for a valid location xpath
        Object thirdParam = ((Param)params[2]).getValue();
        // The output location must be an XPath; a literal location is not accepted.
        if(thirdParam instanceof XPath)
            outputXPath = (XPath)thirdParam;
        else
            throw new IncorrectParameterException("Problem with third parameter - not an Xpath.");

        //check for optional detailed true parameter
        if(params.length == 4)
        {
            //check for boolean setting
            if(((Param)params[3]).getValue() != null)
            {
                // Any non-null value other than the String "true" silently leaves summary output;
                // only null is rejected.
                if (((Param)params[3]).getValue() instanceof String && ((Param)params[3]).getValue().equals("true"))
                    detailedOutput=true;
            }
            else
            {
                throw new IncorrectParameterException("Problem with fourth parameter - not a boolean.");
            }


        }

    }

    /**
     * <P>Performs the comparison and updates the output XPath with the results.</P>
     * @param context Context node
     */
    public void effect(Node context)
    {
		XDocument source;
		// Precedence is literal file name, then file-name XPath, then node XPath; setParams sets
		// exactly one.
		if( sourceFileName != null )
			source = new XDocument( new File(sourceFileName));
		else if( sourceFileXPath != null )
			source = new XDocument( new File(FileUtils.makeAbsolute(sourceFileXPath.selectString(context),getRuleBase().getSystemID())));
		else {
		    Node sourceNode = sourceXPath.selectSingleNode(context);
            if(sourceNode instanceof NodeImpl)
            {
                // Unwrapped so XMLUnit compares plain DOM nodes, not the engine's wrappers.
                sourceNode = ((NodeImpl)sourceNode).getWrappedNode();
            }
           source = new XDocument( sourceNode );
		}

		XDocument target;
		if( targetFileName != null )
			target = new XDocument( new File(targetFileName));
		else if( targetFileXPath != null )
			target = new XDocument( new File(FileUtils.makeAbsolute(targetFileXPath.selectString(context), getRuleBase().getSystemID())));
		else {
            Node targetNode = targetXPath.selectSingleNode(context);
            if(targetNode instanceof NodeImpl)
            {
                targetNode = ((NodeImpl)targetNode).getWrappedNode();
            }
            target = new XDocument(targetNode);
		}

        //Check if we have source and target documents
        if (source.getDocument() != null && target.getDocument() != null)
        {
            // The result elements are built in the context's document; setOutput imports them into
            // the target's document anyway.
            Document doc = DOMUtils.getOwnerDocument(context);
            String result = "";
            Element detail = doc.createElement("DetailedResults");

            // Summary mode: the detail holds only the diff's text form.
            if (!detailedOutput) {
               //Perform the diff; the details are the diff's text form
               Diff diff = new Diff(source.getDocument(), target.getDocument());

               // Identical implies similar, so identical must be tested first for the stronger
               // result to win.
               if (diff.identical())
                  result = "identical";
               else if (diff.similar())
                  result = "similar";
               else
                  result = "different";

               detail.appendChild(doc.createTextNode(diff.toString()));
            }
            else
            {
                // DetailedDiff collects every difference instead of stopping at the first one.
                DetailedDiff diff = new DetailedDiff(new Diff(source.getDocument(), target.getDocument()));
                List diffList = diff.getAllDifferences();
                Iterator diffListIterator = diffList.iterator();
                while (diffListIterator.hasNext())
                {
                    Element thisDifference = doc.createElement("Difference");
                    Difference difference = (Difference) diffListIterator.next();
                        Element thisDescription = doc.createElement("Description");
                        // Concatenating with "" turns a null description into the text "null"
                        // rather than failing.
                        thisDescription.appendChild(doc.createTextNode(""+difference.getDescription()));
                        thisDifference.appendChild(thisDescription);
                        NodeDetail control = difference.getControlNodeDetail();
                        // A difference may lack a source-side node, as when a node exists only in
                        // the target; the Source element is then omitted.
                        if (control != null)
                        {
                            Element controlElement = doc.createElement("Source");
                            Element controlValue = doc.createElement("Value");
                            controlValue.appendChild(doc.createTextNode(""+control.getValue()));
                            Element controlXPath = doc.createElement("XPath");
                            controlXPath.appendChild(doc.createTextNode(""+control.getXpathLocation()));

                                // XPath goes before Value in each Source and Target element.
                                controlElement.appendChild(controlXPath);
                                controlElement.appendChild(controlValue);
                                thisDifference.appendChild(controlElement);
                        }
                        NodeDetail test = difference.getTestNodeDetail();
                        if (test != null)
                        {
                            Element testElement = doc.createElement("Target");
                            Element testValue = doc.createElement("Value");
                            testValue.appendChild(doc.createTextNode(""+test.getValue()));
                            Element testXPath = doc.createElement("XPath");
                            testXPath.appendChild(doc.createTextNode(""+test.getXpathLocation()));
                            testElement.appendChild(testXPath);
                            testElement.appendChild(testValue);
                            thisDifference.appendChild(testElement);
                        }

                        detail.appendChild(thisDifference);
                }
                // Computed after the loop, with the same identical-before-similar order as summary
                // mode.
                if (diff.identical())
                    result = "identical";
                else if (diff.similar())
                    result = "similar";
                else
                    result = "different";
            }

            // Shape: CompareResults holding Result (identical, similar or different), then
            // DetailedResults.
            Element output = doc.createElement("CompareResults");
            Element resultOutput = doc.createElement("Result");
            resultOutput.appendChild(doc.createTextNode(result));
            output.appendChild(resultOutput);
            output.appendChild(detail);

            // A null match from the output XPath makes setOutput return false; placement follows
            // the update mode.
            if(!setOutput(output, outputXPath.selectSingleNode(context)))
            {
                if(getRuleBase().getXLog().isError(getRuleBase().getAgentId()))
                {
                    String[][] dynamicMessage = {{"Rule ID", getRule().getID()}, {"Result ID", getID()}};
                    getRuleBase().getXLog().error(getRuleBase().getAgentId(), "XEngine.Effectors.UnableToUpdateFactbase",
                        dynamicMessage, getRuleBase().getRequestId());
                }
            }
        }
        else
        {
            if(target.getDocument() == null)
            {
                if(getRuleBase().getXLog().isError(getRuleBase().getAgentId()))
                {
                    String[][] dynamicMessage = {{"Rule ID", getRule().getID()}, {"Result ID", getID()}};
                    getRuleBase().getXLog().error(getRuleBase().getAgentId(), "XEngine.Effectors.TargetIsNull",
                        dynamicMessage, getRuleBase().getRequestId());
                }
            }

            if(source.getDocument() == null)
            {
                if(getRuleBase().getXLog().isError(getRuleBase().getAgentId()))
                {
                    String[][] dynamicMessage = {{"Rule ID", getRule().getID()}, {"Result ID", getID()}};
                    getRuleBase().getXLog().error(getRuleBase().getAgentId(), "XEngine.Effectors.SourceIsNull",
                        dynamicMessage, getRuleBase().getRequestId());
                }
            }
        }

    }
}
