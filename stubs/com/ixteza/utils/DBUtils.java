// Stand-in for the ixteza platform: JDBC helpers.
package com.ixteza.utils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class DBUtils {

    private DBUtils() {
    }

    /**
     * Parses an XSD date (yyyy-mm-dd), time (hh:mm:ss) or dateTime (yyyy-mm-ddThh:mm:ss) into the
     * java.sql type named by sqlType.
     */
    public static java.util.Date parseSQLDateFromXSD(String value, int sqlType)
        throws ParseException {
        try {
            switch (sqlType) {
                case Types.DATE:
                    return java.sql.Date.valueOf(LocalDate.parse(value));
                case Types.TIME:
                    return java.sql.Time.valueOf(LocalTime.parse(value));
                default:
                    return java.sql.Timestamp.valueOf(LocalDateTime.parse(value));
            }
        } catch (DateTimeParseException e) {
            throw new ParseException(e.getMessage(), e.getErrorIndex());
        }
    }

    /** Appends a row element to parent for each row, holding one element per column. */
    public static void extractData(ResultSet rows, Element parent) throws SQLException {
        Document doc = parent.getOwnerDocument();
        ResultSetMetaData meta = rows.getMetaData();
        while (rows.next()) {
            Element row = doc.createElement("row");
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Element column = doc.createElement(meta.getColumnLabel(i));
                String value = rows.getString(i);
                if (value != null) {
                    column.appendChild(doc.createTextNode(value));
                }
                row.appendChild(column);
            }
            parent.appendChild(row);
        }
    }
}
