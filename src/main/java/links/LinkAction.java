/*
 * Struts action that picks its work from the form's method value: "regist" inserts when the id is
 * 0 and otherwise updates, "delete" removes by id, and "view" loads one row into request attribute
 * "link". Every path then loads all rows into "linkList" and forwards to "list". It uses the
 * connection that the filter stores under "conn". SQL text comes from a properties resource loaded
 * once per class and is looked up by key.
 */
package links;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.dbutils.QueryLoader;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LinkAction extends Action {

    protected static Map sql_;

    static {
        try {
            sql_ = QueryLoader.instance().load("/links/sql.properties");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // With an empty map, getSQL returns null for every key.
            sql_ = new HashMap(0);
        }
    }

    protected static String getSQL(String key) {
        return (String)sql_.get(key);
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws Exception {
        // A null form is replaced by a fresh LinkForm.
        LinkForm link = (LinkForm)form;
        if (null == link) {
            link = new LinkForm();
        }
        Connection conn = (Connection)req.getAttribute("conn");
        if (link.getMethod().equals("regist")) {
            // Id 0 marks a record not yet stored.
            if (link.getId().equals(new Integer(0))) {
                add(conn, link);
            } else {
                update(conn, link);
            }
        } else if (link.getMethod().equals("delete")){
            delete(conn, link);
        } else if (link.getMethod().equals("view")) {
            // BeanHandler gives null when no row matches, so "link" can be null.
            link = view(conn, link.getId());
            req.setAttribute("link", link);
        }
        req.setAttribute("linkList", list(conn));
        return mapping.findForward("list");
    }

    private LinkForm view(Connection conn, Integer id) throws SQLException {
        ResultSetHandler rsh = new BeanHandler(LinkForm.class);
        return (LinkForm)new QueryRunner().query(conn,
                getSQL("select.link"), id, rsh);
    }

    private List list(Connection conn) throws SQLException {
        ResultSetHandler rsh = new BeanListHandler(LinkForm.class);
        return (List)new QueryRunner().query(conn,
                getSQL("select.link_list"), rsh);
    }

    private void add(Connection conn, LinkForm form) throws SQLException {
        // Autocommit is off so that the lock, max read and insert form one transaction that ends
        // at the commit below.
        conn.setAutoCommit(false);
        ResultSetHandler rsh = new ScalarHandler(1);
        QueryRunner runner = new QueryRunner();
        // The table lock holds concurrent adds back until this one commits, so none reads the
        // same maximum.
        runner.update(conn, getSQL("lock.link"));
        // the new id is the current maximum plus one
        Integer maxId = (Integer)runner.query(conn, getSQL("select.max_id"),
                rsh);
        // Example: if the maximum is 41, the new row gets id 42. The argument order must match the
        // placeholders in insert.link.
        runner.update(conn, getSQL("insert.link"), new Object[]{
            new Integer(maxId.intValue() + 1),
            form.getTitle(),
            form.getUrl(),
            form.getComment()
        });
        conn.commit();
    }

    private void update(Connection conn, LinkForm form) throws SQLException {
        conn.setAutoCommit(false);
        QueryRunner runner = new QueryRunner();
        // The id comes last, so the placeholders in update.link must end with it.
        runner.update(conn, getSQL("update.link"), new Object[]{
            form.getTitle(),
            form.getUrl(),
            form.getComment(),
            form.getId()
        });
        conn.commit();
    }

    private void delete(Connection conn, LinkForm form) throws SQLException {
        // Autocommit is off, so the delete takes effect only at the commit below.
        conn.setAutoCommit(false);
        QueryRunner runner = new QueryRunner();
        runner.update(conn, getSQL("delete.link"), form.getId());
        conn.commit();
    }
}
