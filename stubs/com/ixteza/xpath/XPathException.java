// Stand-in for the ixteza platform: the unchecked exception of the XPath layer.
package com.ixteza.xpath;

public class XPathException extends RuntimeException {

    private final String xpathStr;

    public XPathException(String xpathStr, Throwable cause) {
        super("XPath failed: " + xpathStr + ": " + cause.getMessage(), cause);
        this.xpathStr = xpathStr;
    }

    public String getXPathStr() {
        return xpathStr;
    }
}
