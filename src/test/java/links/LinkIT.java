/*
 * Exercises the link.do page over HTTP on localhost:8080. Tests add rows through page, which
 * either posts form fields or GETs the list, and then read the returned HTML. Titles come from
 * unique, so a test can find its own row among rows left by earlier runs. shows checks that a
 * title appears as link text, and idOf pulls out the view id that follows it. Request bodies and
 * responses are both handled as Windows-31J, which the Japanese-title test depends on.
 */
package links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Drives each job through link.do on the Jetty that the build starts, against the links database.
 * The table keeps rows from earlier runs, so every row here gets a title of its own.
 */
public class LinkIT {

    /**
     * Used both to percent-encode field values and to decode the response, so non-ASCII titles
     * only match if the page uses the same charset.
     */
    private static final String CHARSET = "Windows-31J";

    /**
     * Posts the fields (name, value, name, value...) as the page's form does, or GETs link.do
     * when there are none, and returns the page read as Windows-31J.
     */
    private static String page(String... fields) throws Exception {
        HttpURLConnection conn =
                (HttpURLConnection)new URL("http://localhost:8080/link.do").openConnection();
        // With no fields nothing is written and setDoOutput stays false, so the request remains a
        // GET of the list.
        if (fields.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                // Names go in unencoded and each pair ends with '&', so ("method", "view") becomes
                // method=view&. Fields must come in pairs or fields[i + 1] throws.
                body.append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], CHARSET)).append('&');
            }
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes(CHARSET));
            out.close();
        }
        assertEquals(200, conn.getResponseCode());
        // The \A delimiter makes the whole body one token, so next returns the entire page.
        Scanner in = new Scanner(conn.getInputStream(), CHARSET).useDelimiter("\\A");
        String page = in.next();
        in.close();
        return page;
    }

    private static String unique() {
        // The suffix is the current nanoTime reading, as in link123456789; the tests rely on it
        // differing from titles already stored.
        return "link" + System.nanoTime();
    }

    private static boolean shows(String page, String title) {
        return page.contains(">" + title + "</a>");
    }

    private static int idOf(String page, String title) {
        // Non-greedy and DOTALL, so it takes the first view id after the title's anchor even
        // across line breaks. quote keeps the title's characters literal.
        Matcher m = Pattern.compile(">" + Pattern.quote(title) + "</a>.*?method=view&amp;id=(\\d+)",
                Pattern.DOTALL).matcher(page);
        assertTrue(title, m.find());
        return Integer.parseInt(m.group(1));
    }

    private static int add(String title) throws Exception {
        // An empty id with method regist creates a new row, and the returned page lists rows, so
        // the new id is read from it.
        return idOf(page("id", "", "method", "regist", "title", title,
                "url", "http://example.com/" + title, "comment", "about " + title), title);
    }

    @Test
    public void listShowsStoredRows() throws Exception {
        String title = unique();
        add(title);
        assertTrue(shows(page(), title));
    }

    @Test
    public void addStoresRowWithNextId() throws Exception {
        String title = unique();
        int id = add(title);
        String page = page();
        assertTrue(page.contains("<a href=\"http://example.com/" + title + "\">" + title + "</a>"));
        assertTrue(page.contains("<td>about " + title + "</td>"));
        // Assumes no other add lands in between: if the first row gets 41, this one must get 42.
        assertEquals(id + 1, add(unique()));
    }

    @Test
    public void concurrentAddsAllStore() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        Future[] adds = new Future[8];
        for (int i = 0; i < adds.length; i++) {
            final String title = unique();
            adds[i] = pool.submit(() -> add(title));
        }
        for (Future add : adds) {
            // get rethrows any failed add as an ExecutionException, including a failed assertion
            // or a non-200 response, which fails the test.
            add.get();
        }
        pool.shutdown();
    }

    @Test
    public void viewFillsFormOrLeavesItEmpty() throws Exception {
        String title = unique();
        int id = add(title);
        String page = page("method", "view", "id", String.valueOf(id));
        assertTrue(page.contains("name=\"id\" value=\"" + id + "\""));
        assertTrue(page.contains("name=\"title\" value=\"" + title + "\""));
        assertTrue(page.contains("name=\"url\" value=\"http://example.com/" + title + "\""));
        assertTrue(page.contains("name=\"comment\" value=\"about " + title + "\""));

        // The test expects id -1 to leave the form blank while the list still shows the stored
        // row.
        page = page("method", "view", "id", "-1");
        assertTrue(page.contains("name=\"id\" value=\"\""));
        assertTrue(page.contains("name=\"title\" value=\"\""));
        assertTrue(shows(page, title));
    }

    @Test
    public void changeUpdatesOnlyThatRow() throws Exception {
        String title = unique();
        String other = unique();
        int id = add(title);
        add(other);
        String changed = unique();
        // Posting regist with an existing id must rewrite that row in place, keeping its id, and
        // leave the other row alone.
        String page = page("id", String.valueOf(id), "method", "regist", "title", changed,
                "url", "http://example.org/", "comment", "changed");
        assertFalse(shows(page, title));
        assertEquals(id, idOf(page, changed));
        assertTrue(page.contains("<a href=\"http://example.org/\">" + changed + "</a>"));
        assertTrue(shows(page, other));
    }

    @Test
    public void deleteRemovesOnlyThatRow() throws Exception {
        String title = unique();
        String other = unique();
        int id = add(title);
        add(other);
        String page = page("method", "delete", "id", String.valueOf(id));
        assertFalse(shows(page, title));
        assertTrue(shows(page, other));
    }

    @Test
    public void japaneseTitleRoundTrips() throws Exception {
        // Checks Windows-31J in both directions: encoding in the post and decoding of the listed
        // page.
        String title = "日本語のリンク" + unique();
        add(title);
        assertTrue(shows(page(), title));
    }
}
