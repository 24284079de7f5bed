package links;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.Test;

/**
 * Runs ConnectionFilter outside the server. As the naming context here, this class binds
 * java:comp/env/jdbc/links to a pool whose database does not answer.
 */
public class ConnectionFilterTest implements InitialContextFactory {

    public Context getInitialContext(Hashtable env) {
        BasicDataSource ds = new BasicDataSource();
        ds.setUrl("jdbc:postgresql://localhost:1/links");
        return (Context)stub(Context.class, ds);
    }

    /** Answers lookup with the given object and every other call with nothing. */
    private static Object stub(Class type, Object lookedUp) {
        return Proxy.newProxyInstance(ConnectionFilterTest.class.getClassLoader(),
                new Class[]{type},
                (proxy, method, args) -> method.getName().equals("lookup") ? lookedUp : null);
    }

    @Test(expected = ServletException.class)
    public void unreachableDatabaseFailsTheRequest() throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, getClass().getName());
        ConnectionFilter filter = new ConnectionFilter();
        filter.init(null);
        filter.doFilter((ServletRequest)stub(ServletRequest.class, null),
                (ServletResponse)stub(ServletResponse.class, null),
                (FilterChain)stub(FilterChain.class, null));
    }
}
