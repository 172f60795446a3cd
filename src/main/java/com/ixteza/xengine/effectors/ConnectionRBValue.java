package com.ixteza.xengine.effectors;

import com.ixteza.xengine.core.RuleBase;
import com.ixteza.xengine.core.RuleBaseValue;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * <p>This rule base value holds a database connection.  This class is meant to be private
 * to the effectors package and is used for holding the connection within a rule base across
 * multiple effector calls.  Therefore, at the end of rule base processing this connection
 * is closed.</p>
 */
class ConnectionRBValue implements RuleBaseValue
{
    private RuleBase rb;
    private Connection conn;

    public ConnectionRBValue(RuleBase rb, String connName)
    {
       //Assumes the rule base is running within an agent callback.
       this.rb = rb;
       // The connection is fetched at construction, so the rule base must already have an agent
       // and platform callback.
       this.conn = rb.getXAgentCallback().getXPlatformCallback().getAssetRM().getDBConnection(connName);
    }

    public Connection getConnection()
    {
        return conn;
    }

    /**
     * <p>
     * The rule base is finishing up so uncommitted work on the
     * connection is rolled back and the connection is closed.
     * </p>
     */
    public void finish()
    {
        try
        {
            if (conn != null)
            {
                if(rb.getXLog().isDebug(rb.getAgentId()))
                {
                    rb.getXLog().debug(rb.getAgentId(), "XEngine.Effectors.SQL.rollback", rb.getRequestId());
                }
                // Rolling back before closing discards uncommitted work, whatever the driver does
                // on close. The connection is closed even if the rollback fails.
                try
                {
                    conn.rollback();
                }
                finally
                {
                    conn.close();
                }
            }
        }
        catch (SQLException sqe)
        {
            // A failed rollback or close is logged as a warning.
            if(rb.getXLog().isWarning(rb.getAgentId()))
            {
                rb.getXLog().warning(rb.getAgentId(), "XEngine.Effectors.SQLException", sqe, rb.getRequestId());
            }
        }
    }
}
