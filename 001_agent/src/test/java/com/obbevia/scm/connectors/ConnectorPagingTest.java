/*
 * Checks that StashConnector and GithubEnterpriseConnector each gather the items of both pages of
 * a two-page list, using canned JSON served by a local HttpServer. A new server is started before
 * and stopped after each test, and it answers every URI other than the four scripted ones with {}.
 */
package com.obbevia.scm.connectors;

import com.obbevia.scm.core.SCMAggregate;
import com.obbevia.scm.core.SCMAuth;
import com.obbevia.scm.core.SCMTarget;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Both connectors read every page of a list: Bitbucket Server by nextPageStart until isLastPage,
 * GitHub by the Link header's rel="next".
 */
public class ConnectorPagingTest {

    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port. base is then built from the bound port so that
        // the Link URLs point back to this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            final String uri = exchange.getRequestURI().toString();
            final String body;
            // URIs are compared whole, query included, so any request with other parameters gets
            // {} and the expected names go missing.
            if (uri.equals("/rest/api/1.0/projects?start=0")) {
                body = "{\"values\":[{\"key\":\"A\"},{\"key\":\"B\"}],\"isLastPage\":false,\"nextPageStart\":2}";
            } else if (uri.equals("/rest/api/1.0/projects?start=2")) {
                body = "{\"values\":[{\"key\":\"C\"}],\"isLastPage\":true}";
            } else if (uri.equals("/api/v3/user/orgs?per_page=100")) {
                // next and last both name page 2, and page 2 sends no Link header. A connector
                // that follows next therefore reads exactly one more page and stops.
                exchange.getResponseHeaders().add("Link", "<" + base + "/api/v3/user/orgs?page=2>; rel=\"next\", <"
                        + base + "/api/v3/user/orgs?page=2>; rel=\"last\"");
                body = "[{\"login\":\"x\"}]";
            } else if (uri.equals("/api/v3/user/orgs?page=2")) {
                body = "[{\"login\":\"y\"}]";
            } else {
                body = "{}";
            }
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void readsEveryPage() throws Exception {
        final SCMAuth auth = new SCMAuth.Builder().withAuthToken("t").build();
        // Names are joined with List.toString, so the assertion checks page order as well: A and B
        // from start=0, then C from start=2.
        assertEquals("[A, B, C]", names(new StashConnector(base + "/").listAggregates(auth, SCMTarget.EMPTY)));
        assertEquals("[x, y]", names(new GithubEnterpriseConnector(base, null).listAggregates(auth, SCMTarget.EMPTY)));
    }

    private static String names(Iterable<SCMAggregate> aggregates) {
        final List<String> names = new ArrayList<>();
        for (SCMAggregate aggregate : aggregates) {
            names.add(aggregate.getName());
        }
        return names.toString();
    }
}
