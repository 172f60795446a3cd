// Stand-in for the ixteza platform: the asset manager. Opens the JDBC connection that the setting
// xengine.db.NAME gives for connection NAME, compiles XSLT files and parses XML files.
package com.ixteza.xasset;

import com.ixteza.utils.xml.XDocument;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

public class AssetResourceManager {

    /** Null when no setting names the connection or it cannot be opened. */
    public Connection getDBConnection(String name) {
        String url = System.getProperty("xengine.db." + name);
        if (url == null) {
            return null;
        }
        try {
            Connection connection = DriverManager.getConnection(url);
            connection.setAutoCommit(false);
            return connection;
        } catch (SQLException e) {
            return null;
        }
    }

    /** This stand-in precompiles no assets, so callers always compile them dynamically. */
    public Object getCachedAsset(String key) {
        return null;
    }

    public Templates getDynamicXSLTemplatesAsset(String fileName) throws TransformerException {
        return TransformerFactory.newInstance().newTemplates(new StreamSource(new File(fileName)));
    }

    /** The parsed file, or null when it cannot be read as XML. */
    public XDocument getDynamicAsset(String fileName) {
        XDocument asset = new XDocument(new File(fileName));
        return asset.getDocument() == null ? null : asset;
    }
}
