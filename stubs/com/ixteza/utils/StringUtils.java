// Stand-in for the ixteza platform: string helpers, handing the work on to commons-lang.
package com.ixteza.utils;

import org.apache.commons.lang.StringEscapeUtils;

public final class StringUtils {

    private StringUtils() {
    }

    public static String escapeXMLCharacters(String text) {
        return StringEscapeUtils.escapeXml(text);
    }
}
