/*
 * Exercises VikaCacheClient against an McqServer in two ways. The first round-trips values of
 * several Java types with compression off and on, with primitives stored as strings, then once
 * with primitives serialized. The second closes the server and checks that each failing get, iget,
 * set and init reaches the matching ErrorHandler method, in call order.
 */
package com.weibo.weibus.cache.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.weibo.weibus.QueueFixtures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import standin.mcq.McqServer;

public class VikaCacheClientTest {
    @Rule
    public QueueFixtures fixtures = new QueueFixtures();

    private static VikaCacheClient client(McqServer server, boolean compress, boolean primitiveAsString) {
        VikaCacheClient client = new VikaCacheClient();
        client.setMinSpareConnections(1);
        client.setMaxSpareConnections(2);
        client.setCompressEnable(compress);
        client.setPrimitiveAsString(primitiveAsString);
        // The server address is taken from the Endpoint's toString form.
        client.setServerPort(QueueFixtures.endpoint(server).toString());
        // init runs after every setter, and handsFailuresToTheErrorHandler calls it again later to
        // provoke the init error.
        client.init();
        return client;
    }

    @Test
    public void keepsValueTypes() throws Exception {
        McqServer server = fixtures.server();
        // Each compression setting builds its own client, and both reuse key "q", overwritten by
        // every set.
        for (boolean compress : new boolean[] { false, true }) {
            VikaCacheClient client = client(server, compress, true);
            // The values cover a non-ASCII string, boxed int, long, double, boolean and char, and
            // a list. assertEquals also checks that each comes back as the same boxed type.
            Object[] values = { "文本", 42, 7L, 2.5d, true, 'c', Collections.singletonList("x") };
            for (Object value : values) {
                client.set("q", value);
                assertEquals(value, client.get("q"));
            }
            client.set("q", new byte[] { 0, 1, (byte) 0xff });
            // Arrays are compared by content, since equals on arrays compares identity.
            assertArrayEquals(new byte[] { 0, 1, (byte) 0xff }, (byte[]) client.get("q"));
        }
        VikaCacheClient serializing = client(server, false, false);
        serializing.set("q", 42);
        assertEquals(42, serializing.get("q"));
        // The second get is expected to find nothing, because the value was taken by the first
        // read.
        assertNull(serializing.get("q"));
    }

    @Test
    public void handsFailuresToTheErrorHandler() throws Exception {
        McqServer server = fixtures.server();
        VikaCacheClient client = client(server, false, false);
        final List<String> errors = new ArrayList<String>();
        client.setErrorHandler(new ErrorHandler() {
            public void handleErrorOnInit(MemCachedClient c, Throwable e) {
                errors.add("init");
            }

            public void handleErrorOnGet(MemCachedClient c, Throwable e, String cacheKey) {
                errors.add("get " + cacheKey);
            }

            public void handleErrorOnGet(MemCachedClient c, Throwable e, String[] cacheKeys) {
            }

            public void handleErrorOnSet(MemCachedClient c, Throwable e, String cacheKey) {
                errors.add("set " + cacheKey);
            }

            public void handleErrorOnDelete(MemCachedClient c, Throwable e, String cacheKey) {
            }

            public void handleErrorOnFlush(MemCachedClient c, Throwable e) {
            }

            public void handleErrorOnStats(MemCachedClient c, Throwable e) {
            }
        });
        // With the server closed, every later call fails and goes to the handler instead of
        // throwing.
        server.close();

        assertNull(client.get("q"));
        assertNull(client.iget("q"));
        assertFalse(client.set("q", "v"));
        client.init();
        // get and iget both report through the single-key handleErrorOnGet, set reports through
        // handleErrorOnSet and returns false, and the repeated init reports last.
        assertEquals(Arrays.asList("get q", "get q", "set q", "init"), errors);
    }
}
