package com.ixteza.xengine.effectors;

import com.ixteza.xpath.XPath;

/**
 * <P>The CacheCheck class holds an XPath together with a string value.</P>
 *
 */
class CacheCheck
{
    /** XPath of the check */
    private XPath xpath;

    /** Value of the check */
    private String value;

    /**
     * <P>Gets the XPath.</P>
     */
    public final XPath getXPath()
    {
        // Plain holder: both fields start null and the setters store values without checks.
        return xpath;
    }

    /**
     * <P>Sets the new XPath.</P>
     * @param newXPath The new XPath to be used
     */
    public final void setXPath(XPath newXPath)
    {
        xpath = newXPath;
    }

    /**
     * <P>Gets the value.</P>
     */
    public final String getValue()
    {
        return value;
    }

    public final void setValue(String newValue)
    {
        value = newValue;
    }
}
