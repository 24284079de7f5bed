/*
 * Looks up a JNDI DataSource once in init, then for each request opens a connection, publishes it
 * as request attribute "conn" for downstream code, runs the rest of the chain and closes the
 * connection afterward. init must finish before doFilter, since doFilter reads the DataSource it
 * sets.
 */
package links;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;

public class ConnectionFilter implements Filter {

    private DataSource ds_;

    public void init(FilterConfig config) throws ServletException {
        InitialContext ic = null;
        try {
            try {
                ic = new InitialContext();
                ds_ = (DataSource)ic.lookup("java:comp/env/jdbc/links");
            } finally {
                if (ic != null) {
                    ic.close();
                    ic = null;
                }
            }
        } catch (NamingException ne) {
            ne.printStackTrace();
            throw new ServletException(ne);
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Set before any parameter is read, otherwise the container has already decoded the
        // request with another encoding.
        request.setCharacterEncoding("Windows-31J");
        Connection conn = null;
        try {
            try {
                conn = ds_.getConnection();
                request.setAttribute("conn", conn);
                chain.doFilter(request, response);
            } catch (SQLException sqle) {
                sqle.printStackTrace();
                // Only getConnection can raise SQLException here, since chain.doFilter declares
                // none.
                DbUtils.rollback(conn);
                throw new ServletException(sqle);
            } finally {
                // Closes after the chain returns, so nothing downstream may keep the connection
                // beyond this request.
                DbUtils.closeQuietly(conn);
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    public void destroy() {
    }
}
