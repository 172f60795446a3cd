/*
 * Runs one or more parameterised SQL statements on a named database connection and writes an XML
 * report of their outcomes into the factbase. setParams splits the configured SQL text on ';' and
 * rewrites each $name token as a JDBC '?' placeholder. For each statement it records the ordered
 * list of XPath-valued parameters that fill those placeholders. effect then runs the statements in
 * order on one shared connection, binding each placeholder by evaluating its XPath against the
 * context node and converting the text to the declared type. Result rows, update counts, generated
 * keys and failures are gathered under a sql_result root; any failure triggers a rollback, and the
 * document is attached at the node selected by the to_location XPath, so setParams must run before
 * effect.
 */
package com.ixteza.xengine.effectors;

import com.ixteza.utils.DBUtils;
import com.ixteza.utils.StringUtils;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The configuration built by setParams (split statements, parameter lists, connection name, target
 * XPath) is instance state that effect reads but never changes, so one setup serves every effect
 * call.
 */
public class SQLStatement extends BaseEffector {
    private static final String SQL_STATEMENT_PARAM_NAME = "sql_statement";
    private static final String TO_LOCATION_PARAM_NAME = "to_location";
    /**
     * Written in place of each $name token so the statement text can be prepared by JDBC.
     */
    private static final String SQL_PARAM_CHAR = "?";
    /**
     * Separator used both to split the composite SQL and to restore text when a split piece is
     * rejoined to its predecessor.
     */
    private static final String SQL_SEP_CHAR = ";";

    /**
     * Prefix of the rule-base key caching each connection holder; a connection named orders is
     * stored under database-connection-orders.
     */
    private static final String CONN_RULEBASE_VALUE_KEY = "database-connection-";

    /**
     * Read only on the null-binding paths, to pick the java.sql.Types code passed to setNull; so a
     * null long or short parameter is nulled as INTEGER, and a null byte one as VARCHAR.
     */
    private static final Map TYPE_MAPPINGS;

    static {
        TYPE_MAPPINGS = new HashMap();
        TYPE_MAPPINGS.put("boolean", new Integer(Types.BOOLEAN));
        TYPE_MAPPINGS.put("byte", new Integer(Types.VARCHAR));
        TYPE_MAPPINGS.put("date", new Integer(Types.DATE));
        TYPE_MAPPINGS.put("double", new Integer(Types.DOUBLE));
        TYPE_MAPPINGS.put("float", new Integer(Types.FLOAT));
        TYPE_MAPPINGS.put("int", new Integer(Types.INTEGER));
        TYPE_MAPPINGS.put("long", new Integer(Types.INTEGER));
        TYPE_MAPPINGS.put("short", new Integer(Types.INTEGER));
        TYPE_MAPPINGS.put("string", new Integer(Types.VARCHAR));
        TYPE_MAPPINGS.put("time", new Integer(Types.TIME));
        TYPE_MAPPINGS.put("timestamp", new Integer(Types.TIMESTAMP));
        // xml values are bound as serialised strings; this entry is consulted only when the
        // selected node is missing.
        TYPE_MAPPINGS.put("xml", new Integer(-1));
    }

    /**
     * Raw statement texts before $ substitution; effect does not read these, it uses
     * sqlStatementParamMap.
     */
    private Vector sqlStatementStrings;
    /**
     * Every parameter other than sql_statement and to_location, keyed by its declared name. Tokens
     * are looked up with their leading '$', so the parameter for the token $Param1 must be named
     * $Param1; a repeated name keeps the last Param.
     */
    private HashMap allSqlParams = new HashMap();
    /**
     * Maps each substituted sql statement string to
     * a vector of the params used by that statement, in order.
     */

    private HashMap sqlStatementParamMap = new LinkedHashMap();

    /**
     * Compiled from to_location; effect evaluates it against the context to find the node that
     * receives the sql_result document.
     */
    private XPath toLocationXPath;
	

    /**
     * Taken from the first parameter; it keys the cached connection and is also the logging
     * channel for query logs and SQL errors.
     */
    private String dbConnectionName;

    /**
     * The first parameter must be a string valued name of the db connection to use.
     * 
     * The parameter named sql_statement holds the SQL statement(s) to be executed,
     * separated by ';'. Within it, parameters are indicated by the character '$'
     * e.g. insert into TABLE values ($Param1, $Param2)</br>
     * <b>i.e, $ can be used freely in the statement so long as it's
     * not followed by a word character (a to z, A to Z, 0 to 9, or _)</b>
     * 
     * The parameter named to_location must be an XPath of the location in the factbase where
     * the result should be placed.
     * 
     * The rest of the parameters are XPaths evaluated against the context to obtain
     * the SQL parameter values.
     * 
     * The name of each of these parameters should match one of the statement's
     * tokens and the type should match the type of the field
     * in the database table it will be used with. The valid types are;
     * <ul>
     * <li>boolean</li>
     * <li>byte</li>
     * <li>date</li>
     * <li>double</li>
     * <li>float</li>
     * <li>int</li>
     * <li>long</li>
     * <li>short</li>
     * <li>string</li>
     * <li>time</li>
     * <li>timestamp</li>
     * <li>xml</li>
     * </ul>
     */
    public void setParams(Object[] params) throws IncorrectParameterException {
        // Connection name, sql_statement and to_location make the minimum of three; only the count
        // is checked, not which names are present.
        if (params.length < 3) {
            throw new IncorrectParameterException("Incorrect number of parameters.");
        }
        // The first parameter is read by position whatever its name, and its value must be a
        // String or the cast throws ClassCastException.
        dbConnectionName = (String) ((Param) params[0]).getValue();
        String compositeSqlStr = null;
        // The other parameters are classified by name, so their order does not matter; a later
        // sql_statement or to_location replaces an earlier one.
        for (int i = 1; i < params.length; i++) {
            if (((Param) params[i]).getName().equals(SQL_STATEMENT_PARAM_NAME)) {
                compositeSqlStr = ((Param) params[i]).getValue().toString();
            } else if (((Param) params[i]).getName().equals(TO_LOCATION_PARAM_NAME)) {
                try {
                    // getRuleBase() must already return a rule base when setParams runs, because
                    // its XPath factory compiles the expression.
                    toLocationXPath = EffectorUtils.getXPath(
							((Param) params[i]).getValue(),
                            getRuleBase().getXPathFactory());
                } catch (XPathException e) {
                    throw new IncorrectParameterException("Problem with the to_location parameter.");
                }
            } else {
                // The Param's value is replaced in place by its compiled XPath, which effect later
                // casts back from getValue; the Param's type is kept and later selects the JDBC
                // setter.
                try {
                    ((Param) params[i]).setValue(
                        EffectorUtils.getXPath(
							((Param) params[i]).getValue(),
							getRuleBase().getXPathFactory()));
                } catch (XPathException e) {
                    throw new IncorrectParameterException("Problem with one of the SQL parameters.");
                }
                allSqlParams.put(((Param) params[i]).getName(), params[i]);
            }
        }
        // Splitting comes before substitution so each statement gets its own placeholder list
        // starting at position 1. compositeSqlStr must be non-null here, otherwise indexOf throws
        // NullPointerException, so sql_statement has to be among the parameters.
        sqlStatementStrings = parseSQLForMultipleStatements(compositeSqlStr);
        prepareSQLParamMap(sqlStatementStrings, allSqlParams);
    }

    /**
     * Splits on ';' but rejoins onto the previous statement, with the ';' restored, any piece that
     * does not start with INSERT, UPDATE, DELETE, SELECT, COMMIT or ROLLBACK. This keeps
     * semicolons inside literals: "UPDATE t SET a='x;y';SELECT a FROM t" yields "UPDATE t SET
     * a='x;y'" and "SELECT a FROM t". A statement starting with any other word, such as a '{'
     * procedure call, is also merged into its predecessor unless it comes first.
     */
    private Vector parseSQLForMultipleStatements(String statementString) {
        Vector statements = new Vector();
        // With no ';' at all, the whole text, even if blank, becomes the single statement.
        if (statementString.indexOf(SQL_SEP_CHAR) != -1) {
            // index starts at 1 so the first pass searches from position 2; a ';' at position 0 or
            // 1 is therefore never treated as a separator.
            int index = 1;
            int i = 0;
			int nextStart;
            int statementLength = statementString.length();
            String query = "";
			String tempQuery;
			String prevQuery = "";

            while (index != -1) {
                //Must retest here for case of trailing break char which causes
                //a blank statement to be added to the vector.
                nextStart = index + 1;
                // For example "SELECT 1;" has length 9 with its ';' at 8, so the next pass has
                // nextStart 9 and returns without adding an empty statement.
                if (nextStart == statementLength) {
                    return statements;
                }
                index = statementString.indexOf(SQL_SEP_CHAR, nextStart);
                if (index != -1) {
                    // Only the first pass has nextStart below 3, since every later index found is
                    // at least 2; that pass starts at 0 to keep the text the search skipped.
                    if (nextStart < 3) {
                        query = statementString.substring(0, index);
                    } else {
                        query = statementString.substring(nextStart, index);
                    }
                } else {
                    // Last piece runs to the end of the text, and the -1 index ends the loop after
                    // this pass.
                    query = statementString.substring(nextStart, statementLength);
                }

                // The keyword test uses a trimmed, upper-cased copy, so it is case-insensitive,
                // while the untrimmed piece is what gets stored.
                tempQuery = query.trim().toUpperCase();
                //Before adding need to check that it is actually the start of a statement and not just text
                //contained within a previous statement.
                if ((!tempQuery.startsWith("INSERT"))
                    && (!tempQuery.startsWith("UPDATE"))
                    && (!tempQuery.startsWith("DELETE"))
                    && (!tempQuery.startsWith("SELECT"))
                    && (!tempQuery.startsWith("COMMIT"))
                    && (!tempQuery.startsWith("ROLLBACK"))
                    && (i > 0)) {
                    // Replacing at the same slot keeps statement order; i is not advanced because
                    // no new statement was created.
                    prevQuery = (String) statements.get(i - 1);
                    statements.remove(i - 1);
                    statements.add(i - 1, prevQuery + SQL_SEP_CHAR + query);
                } else {
                    // Blank pieces are dropped only while i is 0. A blank piece after the first
                    // statement fails every keyword test and is appended to it with its ';', so
                    // "SELECT 1;;SELECT 2" gives "SELECT 1;" and "SELECT 2".
                    if (!tempQuery.equals("")) {
                        statements.add(query);
                        i++;
                    }
                }
            }
        } else {
            statements.add(statementString);
        }
        return statements;
    }

    /**
     * Rewrites each statement's $name tokens to '?' and stores the substituted text with its
     * Params in token order, so list entry k binds the k-th '?', and a token used twice appears
     * twice. Keys are StringBuffers, whose equals is identity, so identical statements stay
     * separate entries, and the LinkedHashMap keeps statement order for effect.
     */
    private void prepareSQLParamMap(Vector sqlStatements, HashMap allSqlParams) {
        Vector sqlParamsSubset;
        for (int i = 0; i < sqlStatements.size(); i++) {
            // Group 2 is the name (word characters or '$') and group 3 the single non-word
            // character ending it. For example "($Param1, $Param2)" becomes "(?, ?)" and adds the
            // Params named $Param1 and $Param2 in that order.
            Pattern sqlParamPattern = Pattern.compile("(\\$)([\\$\\w]+)(\\W)");
            //Trailing space lets a parameter at the very end of the statement still match
            Matcher matcher =
                sqlParamPattern.matcher(sqlStatements.get(i).toString() + ' ');
            // Because of the added space, every substituted statement ends with a space, kept
            // either through appendTail or as a group 3 character.
            StringBuffer substitutedSQLStr = new StringBuffer();
            sqlParamsSubset = new Vector();
            String matchedStr;

            boolean matched = matcher.find();
            while (matched) {
                matchedStr = matcher.group(2);
                // A name starting with '$' came from "$$", which is an escape: "$$abc " becomes
                // "$abc " as literal text and no parameter is added.
                if (matchedStr.charAt(0) == '$') {
                    matcher.appendReplacement(substitutedSQLStr, "$2$3");
                } else {
                    matchedStr = '$' + matchedStr;
                    // The lookup uses the full token including '$'. When the name is absent, the
                    // error is logged, and the '?' is still written without a matching entry in
                    // the list.
                    if (allSqlParams.get(matchedStr) != null) {
                        sqlParamsSubset.add(allSqlParams.get(matchedStr));
                    } else {
                        // Statement number is reported 1-based, matching the order of the split
                        // statements.
                        String[][] dynamicMessage =
                            {
                                { "Result ID", getID()},
                                { "Statement No", "" + (i + 1)},
                                { "Param Name", matchedStr }};
                        getRuleBase().getXLog().error(
                            getRuleBase().getAgentId(),
                            "XEngine.Effectors.MissingSQLParameter",
                            dynamicMessage);
                    }
                    // "$3" puts back the terminating character that the match consumed.
                    matcher.appendReplacement(substitutedSQLStr, SQL_PARAM_CHAR + "$3");
                }
                matched = matcher.find();
            }
            matcher.appendTail(substitutedSQLStr);
            sqlStatementParamMap.put(substitutedSQLStr, sqlParamsSubset);
        }
    }

    /**
     * Reads one parameter's text from the context and binds it at the 1-based paramIndex with the
     * setter chosen by paramType, adding a param entry to queryLog when it is non-null. xml
     * parameters bind the serialised markup of the first selected node; every other type binds the
     * XPath string value. NumberFormatException from number parsing and ParseException from the
     * date helpers propagate to effect, which marks the statement failed.
     */
    private void setParamValueAndType(
        PreparedStatement prepStatement,
        int paramIndex,
        String paramType,
        XPath paramXPath,
        Node context,
        StringBuffer queryLog)
        throws SQLException, ParseException {
		String paramValue = null;
		Node toSend;
		if (paramType.equals("xml")) {

			toSend = paramXPath.selectSingleNode(context);
			// No matching node leaves paramValue null, which becomes a SQL NULL below.
			if (toSend != null) {
		
			try {
				paramValue = DOMUtils.getSerializer().serialize(toSend);
			} catch (IOException ioe) {
				// A serialisation failure is logged and also falls back to NULL instead of failing
				// the statement.
				getRuleBase().getXLog().error(
					getRuleBase().getAgentId(),
					"XEngine.Effectors.InvalidFragment",
					ioe,
					getRuleBase().getRequestId());
				paramValue = null;
				}
			} 
		}
		else {
			paramValue = paramXPath.selectString(context);
		}
		
        // Null binds SQL NULL with the mapped type code. An empty string does the same only for
        // the five numeric types; boolean turns it into false, and string, byte and xml bind the
        // empty string.
        if (paramValue == null) {
            prepStatement.setNull(paramIndex, ((Integer) TYPE_MAPPINGS.get(paramType)).intValue());
        } else if (paramType.equals("boolean")) {
            // Boolean.valueOf gives true only for "true" in any letter case, so "1", "yes" and ""
            // all bind false.
            prepStatement.setBoolean(paramIndex, (Boolean.valueOf(paramValue)).booleanValue());
        } else if (paramType.equals("date")) {
            // Parsing is delegated to DBUtils with the target Types code, and the result is cast
            // to the matching java.sql class; time and timestamp follow the same pattern.
            prepStatement.setDate(
                paramIndex,
                (Date) DBUtils.parseSQLDateFromXSD(paramValue, Types.DATE));
        } else if (paramType.equals("double")) {
            if (paramValue.equals("")) {
                prepStatement.setNull(paramIndex, ((Integer) TYPE_MAPPINGS.get(paramType)).intValue());
            } else {
                prepStatement.setDouble(paramIndex, Double.parseDouble(paramValue));
            }
        } else if (paramType.equals("float")) {
            if (paramValue.equals("")) {
                prepStatement.setNull(paramIndex, ((Integer) TYPE_MAPPINGS.get(paramType)).intValue());
            } else {
                prepStatement.setFloat(paramIndex, Float.parseFloat(paramValue));
            }
        } else if (paramType.equals("int")) {
            if (paramValue.equals("")) {
                prepStatement.setNull(paramIndex, ((Integer) TYPE_MAPPINGS.get(paramType)).intValue());
            } else {
                prepStatement.setInt(paramIndex, Integer.parseInt(paramValue));
            }
        } else if (paramType.equals("long")) {
            if (paramValue.equals("")) {
                prepStatement.setNull(paramIndex, ((Integer) TYPE_MAPPINGS.get(paramType)).intValue());
            } else {
                prepStatement.setLong(paramIndex, Long.parseLong(paramValue));
            }
        } else if (paramType.equals("short")) {
            if (paramValue.equals("")) {
                prepStatement.setNull(paramIndex, ((Integer) TYPE_MAPPINGS.get(paramType)).intValue());
            } else {
                prepStatement.setShort(paramIndex, Short.parseShort(paramValue));
            }
        } else if (paramType.equals("string") || paramType.equals("byte")) {
            // byte is bound as a plain string, consistent with its VARCHAR entry in TYPE_MAPPINGS.
            prepStatement.setString(paramIndex, paramValue);
        } else if (paramType.equals("time")) {
            prepStatement.setTime(
                paramIndex,
                (Time) DBUtils.parseSQLDateFromXSD(paramValue, Types.TIME));
        } else if (paramType.equals("timestamp")) {
            prepStatement.setTimestamp(
                paramIndex,
                (Timestamp) DBUtils.parseSQLDateFromXSD(paramValue, Types.TIMESTAMP));
        } else if (paramType.equals("xml")) {
            prepStatement.setString(paramIndex, paramValue);
        } else {
            // Reached only with a type outside the list and a non-null value; effect handles it
            // like any other SQLException.
            throw new SQLException("Unrecognised SQL Parameter Type encountered.");
        }
        // Logs the text before type conversion, XML-escaped, as a param element with position,
        // value and type attributes, with "null" for a missing value.
        if (queryLog != null) {
            queryLog
                .append("<param position=\"")
                .append(paramIndex)
                .append("\" value=\"");
            if (paramValue != null) {
                queryLog.append(StringUtils.escapeXMLCharacters(paramValue));
            } else {
                queryLog.append("null");
            }
            queryLog.append("\" type=\"").append(paramType).append("\"/>");
        }
    }

    /**
     * Inserts the query result in to the location specified by the result of executing the
     * to_location XPath (using Node type context as the context of the executed
     * XPath).
     */
    public void effect(Node context) {
        String sqlString;
        Vector paramsForStatement;
        PreparedStatement prepStatement;
        ResultSet resultSet;
        Connection dbConn;
        boolean isInsert;

        // Statements run in the order setParams parsed them.
        Iterator sqlIterator = sqlStatementParamMap.entrySet().iterator();
        // The connection is resolved once, before any statement runs; without one the method logs
        // fatally and returns without writing anything to to_location.
        dbConn = getConnection();
        if (dbConn == null) {
            String[][] dynamicMessage =
                {
                    { "Rule ID", getRule().getID()},
                    { "Result ID", getID()}};
            getRuleBase().getXLog().fatal(
                getRuleBase().getAgentId(),
                "XEngine.Effectors.NullDBConnection",
                dynamicMessage,
                getRuleBase().getRequestId());
            return;
        }
        // Decided once per call. When it is off, queryLog is still built but never logged, and
        // setParamValueAndType receives null so it adds no param entries.
        boolean doDBLog = getRuleBase().getXLog().doAgentMessage(dbConnectionName);
        // needRollback records any failure; nonSelect records that some statement returned an
        // update count, which decides whether the rollback outcome is reported.
        boolean needRollback = false;
        boolean nonSelect = false;
        XDocument sqlResult = new XDocument("<sql_result/>");
        
        statement : while (sqlIterator.hasNext()) {

            Map.Entry pairs = (Map.Entry) sqlIterator.next();
            sqlString = pairs.getKey().toString();
            paramsForStatement = (Vector) pairs.getValue();
            // Inserts are detected by a case-sensitive search for "INSERT " or "insert " anywhere
            // in the text, including inside literals; mixed case such as "Insert " is not
            // detected.
            isInsert =
                (sqlString.indexOf("INSERT ") != -1) || (sqlString.indexOf("insert ") != -1);

            // statement element encapsulates status and query results
            Element statementResult = sqlResult.getDocument().createElement("statement");
            Element statementStatus = sqlResult.getDocument().createElement("status");
            statementResult.appendChild(statementStatus);
            // The statement element is attached before execution, so a failing statement still
            // leaves a status entry in the report.
            sqlResult.getRootNode().appendChild(statementResult);

            resultSet = null;
            prepStatement = null;

            try {
                //If procedure call
                if (sqlString.trim().startsWith("{")) {
                    // Text that begins with '{' after trimming is prepared as a CallableStatement.
                    prepStatement = dbConn.prepareCall(sqlString);
                } else if (isInsert) {
                    prepStatement =
                        dbConn.prepareStatement(sqlString, Statement.RETURN_GENERATED_KEYS);
                } else {
                    prepStatement = dbConn.prepareStatement(sqlString);
                }

                StringBuffer queryLog = new StringBuffer("<sql_query><statement>");
                if (doDBLog) {
                    queryLog.append(StringUtils.escapeXMLCharacters(sqlString)).append("</statement>");
                }
                if (paramsForStatement != null) {
                    queryLog.append("<params>");
                    // Index i+1 matches the i-th '?' because JDBC positions start at 1 and the
                    // list is in token order.
                    for (int i = 0; i < paramsForStatement.size(); i++) {
                        XPath paramXPath =
                            (XPath) ((Param) paramsForStatement.get(i)).getValue();
                        String paramType = ((Param) paramsForStatement.get(i)).getType();
                        setParamValueAndType(
                            prepStatement,
                            i + 1,
                            paramType,
                            paramXPath,
                            context,
                            (doDBLog ? queryLog : null));
                    }
                    queryLog.append("</params>");
                }
                if (doDBLog) {
                    queryLog.append("</sql_query>");
                    getRuleBase().getXLog().logAgentMessage(
                        dbConnectionName,
                        new XDocument(queryLog.toString()),
                        "incoming",
                        getRuleBase().getRequestId());
                }

                // execute returns true only when the first result is a ResultSet; otherwise
                // getUpdateCount gives the affected row count.
                boolean hasResultSet = prepStatement.execute();

                if (hasResultSet) {
                    resultSet = prepStatement.getResultSet();
                    //statement produced a result set
                    if (resultSet != null) {
                        // DBUtils.extractData writes the rows into the statement element,
                        // alongside its status.
                        DBUtils.extractData(resultSet, statementResult);
                    }
                } else {
                    // Set for any statement without a result set, including a procedure call that
                    // returns none.
                    nonSelect = true;
                    //statement is not a select 
                    Element recordCount = sqlResult.getDocument().createElement("record_count");
                    DOMUtils.setText(recordCount, "" + prepStatement.getUpdateCount());

                    statementStatus.appendChild(recordCount);
                    if (isInsert) {
                        // A failure to read generated keys is logged at info level only and leaves
                        // the statement marked successful.
                        try {
                            ResultSet keys = prepStatement.getGeneratedKeys();
                            Element generatedKeys =
                                sqlResult.getDocument().createElement("generated_keys");
                            DBUtils.extractData(keys, generatedKeys);
                            statementStatus.appendChild(generatedKeys);
                        } catch (SQLException e) {
                        	if ( getRuleBase().getXLog().isInfo(dbConnectionName) ) {
								String[][] dynamicMessage = {
									{ "Rule ID", getRule().getID() },
									{ "Result ID", getID() }
								};
								getRuleBase().getXLog().info(
									dbConnectionName,
									"XEngine.Effectors.UnableToRetrieveKeys",
									dynamicMessage,
									e,
									getRuleBase().getRequestId());
                        	}                       	
                        }
                    }
                }
                // if we get this far without exception then we mark the statement as having succeeded
                statementStatus.setAttribute("outcome", "success");

            } catch (SQLException e) {
                // Covers prepare, bind and execute failures and the unrecognised-type case. The
                // status gets a fail outcome and a message, and the break skips every later
                // statement.
                String[][] dynamicMessage =
                    { { "Rule ID", getRule().getID()}, { "Result ID", getID()}};
                getRuleBase().getXLog().error(
                    dbConnectionName,
                    "XEngine.Effectors.SQLException",
                    dynamicMessage,
                    e,
                    getRuleBase().getRequestId());

                Element message = sqlResult.getDocument().createElement("message");
                DOMUtils.setText(message, "Failed to parse SQL or Query Execution failed: " + e.getMessage());
                statementStatus.appendChild(message);
                statementStatus.setAttribute("outcome", "fail");
                needRollback = true;
                break statement;
                
            } catch (java.text.ParseException e) {
				// ParseException comes from the date, time and timestamp helpers; it is handled
				// the same way, with its own message.
				if ( getRuleBase().getXLog().isError(getRuleBase().getAgentId()) ) {
					String[][] dynamicMessage = {
								{ "Rule ID", getRule().getID() },
								{ "Result ID", getID() }
							};
					getRuleBase().getXLog().error(
						getRuleBase().getAgentId(),
								"XEngine.Effectors.ParseException",
								dynamicMessage,
								e,
								getRuleBase().getRequestId());
				}
		
				Element message = sqlResult.getDocument().createElement("message");
				DOMUtils.setText(message, "Failed to parse Date, Time or Timestamp parameter type: " + e.getMessage());
				statementStatus.appendChild(message);
				statementStatus.setAttribute("outcome", "fail");
				needRollback = true;
				break statement;
            	
            } catch (NumberFormatException e) {
				// Raised by the numeric parsers in setParamValueAndType for non-empty text that is
				// not a valid number.
				if ( getRuleBase().getXLog().isError(getRuleBase().getAgentId()) ) {
					String[][] dynamicMessage = {
								{ "Rule ID", getRule().getID() },
								{ "Result ID", getID() }
							};
					getRuleBase().getXLog().error(
						getRuleBase().getAgentId(),
								"XEngine.Effectors.NumberFormatException",
								dynamicMessage,
								e,
								getRuleBase().getRequestId());
					}
				Element message = sqlResult.getDocument().createElement("message");
				DOMUtils.setText(message, "Failed to parse number: " + e.getMessage());
				statementStatus.appendChild(message);
				statementStatus.setAttribute("outcome", "fail");
				needRollback = true;
				break statement;
            } catch (XPathException e) {
				if ( getRuleBase().getXLog().isError(getRuleBase().getAgentId()) ) {
					String[][] dynamicMessage = {
						{ "Rule ID", getRule().getID() },
						{ "Result ID", getID() },
						{ "XPath", e.getXPathStr() }
					};
					getRuleBase().getXLog().error(
						getRuleBase().getAgentId(),
						"XEngine.Effectors.UnableToApplyXPath",
						dynamicMessage,
						e,
						getRuleBase().getRequestId());
				}
				Element message = sqlResult.getDocument().createElement("message");
				DOMUtils.setText(message, "Failed to evaluate SQL parameter XPath: " + e.getMessage());
				statementStatus.appendChild(message);
				statementStatus.setAttribute("outcome", "fail");
				// Unlike the other three handlers there is no break, so later statements still run
				// before the rollback after the loop.
				needRollback = true;
            } finally {
                // Runs for every statement whatever its outcome; a close failure is only a warning
                // and does not change the recorded outcome.
                try {
                    if (prepStatement != null) {
                        prepStatement.close();
                        prepStatement = null;
                    }
                    if (resultSet != null) {
                        resultSet.close();
                        resultSet = null;
                    }
                } catch (SQLException sqe) {
                    if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
                        String[][] dynamicMessage =
                            { { "Rule ID", getRule().getID()}, { "Result ID", getID()}};
                        getRuleBase().getXLog().warning(
                            getRuleBase().getAgentId(),
                            "XEngine.Effectors.SQLException",
                            dynamicMessage,
                            sqe,
                            getRuleBase().getRequestId());
                    }
                }
            } // finally
        } // while
        // if a failure occurred, roll back the transaction and record the outcome for non select statements
        if (needRollback) {
            // Create a statement element with a status and message for the rollback
            Element rollbackStatus = null;
            Element rollbackMessage = null;
            // The rollback is recorded in the document only if some statement had already returned
            // an update count; otherwise it still runs but leaves no entry.
            if (nonSelect) {

                Element statementResult =
                    sqlResult.getDocument().createElement("statement");
                rollbackStatus = sqlResult.getDocument().createElement("status");
                statementResult.appendChild(rollbackStatus);
                sqlResult.getRootNode().appendChild(statementResult);
                rollbackMessage = sqlResult.getDocument().createElement("message");
                rollbackStatus.appendChild(rollbackMessage);
            }

            try {
                // Connection.rollback undoes every uncommitted change on the shared connection,
                // which can include work from statements reported as success above; this method
                // itself issues no commit.
                dbConn.rollback();
                if (nonSelect) {
                    rollbackStatus.setAttribute("outcome", "success");
                    DOMUtils.setText(rollbackMessage, "Transaction rollback succeeded");
                }
            } catch (SQLException e) {
                // A failed rollback is logged as fatal and, when reported, marked fail with the
                // driver's message.
                getRuleBase().getXLog().fatal(
                    getRuleBase().getAgentId(),
                    "XEngine.Effectors.SQLException",
                    e,
                    getRuleBase().getRequestId());
                if (nonSelect) {
                    rollbackStatus.setAttribute("outcome", "fail");
                    DOMUtils.setText(rollbackMessage, "Transaction rollback failed: " + e.getMessage());
                }
            }
        }

        // The outgoing log holds the full sql_result document, including failures and the rollback
        // status.
        if (doDBLog) {
            getRuleBase().getXLog().logAgentMessage(
                dbConnectionName,
                sqlResult,
                "outgoing",
                getRuleBase().getRequestId());
        }
		try {
			// The report is written even when statements failed. A false return from setOutput is
			// logged as an error, but an XPathException from to_location is logged only as a
			// warning.
			if (!setOutput(sqlResult.getRootNode(), toLocationXPath.selectSingleNode(context))) {
			if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
					String[][] dynamicMessage =
					{ { "Rule ID", getRule().getID()}, { "Result ID", getID()}};
					getRuleBase().getXLog().error(
					 getRuleBase().getAgentId(),
					 "XEngine.Effectors.UnableToUpdateFactbase",
					 dynamicMessage,
					 getRuleBase().getRequestId());
				}
			}		
		} catch (XPathException e) {
				if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
					String[][] dynamicMessage =
					{ { "Rule ID", getRule().getID()}, { "Result ID", getID()},{ "XPath", e.getXPathStr()}};
					getRuleBase().getXLog().warning(
					 getRuleBase().getAgentId(),
					 "XEngine.Effectors.UnableToApplyXPath",
					 dynamicMessage,
					 e,
					 getRuleBase().getRequestId());
				}
		}
    }

    /**
     * Looks up the connection holder cached in the rule base under the prefixed name, and creates
     * and stores one on first use. Every effector with the same connection name in that rule base
     * therefore shares one holder. The returned Connection may be null, which effect checks.
     */
    private Connection getConnection() {
        ConnectionRBValue connRv =
            (ConnectionRBValue) getRuleBase().getValue(
                CONN_RULEBASE_VALUE_KEY + dbConnectionName);
        if (connRv == null) {
            connRv = new ConnectionRBValue(getRuleBase(), dbConnectionName);
            getRuleBase().setValue(CONN_RULEBASE_VALUE_KEY + dbConnectionName, connRv);
        }
        return connRv.getConnection();
    }
}
