/*
 * Exercises HttpClient against an in-process HTTP server bound to loopback at a free port. Request
 * fields and bodies are echoed back, status codes become HttpResponse values carried by
 * HttpException, a multi-byte character split across chunks decodes whole, and cancel ends a read
 * blocked mid-body. Each test gets its own server, started before it and stopped after it. Two
 * latches make the stream handler and the cancel test take turns in a fixed order.
 */
package com.draratro.scalar.lib.ddclient.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer mServer;
    private String mBaseUrl;
    /**
     * Fields added with addRequestField stay on this client for every later request in the same
     * test.
     */
    private final HttpClient mClient = new HttpClient();
    /**
     * Counted down once "a" has been flushed, telling the test that the client is inside the body.
     */
    private final CountDownLatch mStreamStarted = new CountDownLatch(1);
    /**
     * Holds the stream handler until the test has called cancel.
     */
    private final CountDownLatch mStreamGoOn = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers with the method, the X-Test field and the body it was sent.
        mServer.createContext("/echo", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // /status/N answers with status N.
        mServer.createContext("/status/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A length of -1 sends no body at all; the status is taken from the last path segment,
            // so "/status/418" answers 418.
            exchange.sendResponseHeaders(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), -1);
            exchange.close();
        });
        // Sends "a", then "b" once the test says so, then keeps the response open.
        mServer.createContext("/stream", exchange -> {
            // Length 0 makes the response chunked, so the client has no length to stop at and
            // keeps reading.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write('a');
            body.flush();
            mStreamStarted.countDown();
            try {
                mStreamGoOn.await();
                body.write('b');
                body.flush();
                // The long sleep keeps the connection open after "b", so the client's read ends
                // through cancel rather than through the body closing.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        // Sends "カメラ" with its first character split across two chunks.
        mServer.createContext("/split", exchange -> {
            byte[] body = "カメラ".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, 0);
            // Katakana take three UTF-8 bytes each, so 9 bytes go out as 1 and then 8; the first
            // byte alone is not a character, and a client decoding each chunk on its own would
            // garble it.
            exchange.getResponseBody().write(body, 0, 1);
            exchange.getResponseBody().flush();
            try {
                // The pause makes the two parts arrive as separate reads.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(body, 1, body.length - 1);
            exchange.close();
        });
        // Handlers run on pooled threads, so the stream handler blocked on its latch does not hold
        // up the server's dispatcher.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    @Test
    public void getAndPostSendTheAddedFields() throws Exception {
        mClient.addRequestField("X-Test", "field");
        // A GET with no body echoes as "GET field " with a trailing space, because the body part
        // is empty.
        assertEquals("GET field ", mClient.httpGet(mBaseUrl + "/echo", 2000));
        assertEquals("POST field {\"id\":1}", mClient.httpPost(mBaseUrl + "/echo", "{\"id\":1}", 2000));
        // Both GET and POST must join the split bytes before decoding.
        assertEquals("カメラ", mClient.httpGet(mBaseUrl + "/split", 2000));
        assertEquals("カメラ", mClient.httpPost(mBaseUrl + "/split", "", 2000));
    }

    @Test
    public void failuresBecomeTheirResponses() throws Exception {
        // 408 maps to NetworkError and 418, with no named response, to Unknown; each status is
        // checked for both GET and POST.
        int[] statuses = {400, 403, 404, 406, 408, 500, 501, 503, 418};
        HttpResponse[] responses = {HttpResponse.BadRequest, HttpResponse.Forbidden, HttpResponse.NotFound,
                HttpResponse.NotAcceptable, HttpResponse.NetworkError, HttpResponse.InternalServerError,
                HttpResponse.NotImplemented, HttpResponse.ServiceUnavailable, HttpResponse.Unknown};
        for (int i = 0; i < statuses.length; i++) {
            String url = mBaseUrl + "/status/" + statuses[i];
            assertEquals(responses[i], assertThrows(HttpException.class, () -> mClient.httpGet(url, 2000)).getResponse());
            assertEquals(responses[i], assertThrows(HttpException.class, () -> mClient.httpPost(url, "", 2000)).getResponse());
        }
        // A URL with a non-http scheme fails before any connection and maps to
        // ApplicationException.
        assertEquals(HttpResponse.ApplicationException,
                assertThrows(HttpException.class, () -> mClient.httpGet("nothttp://x", 2000)).getResponse());

        int closedPort;
        // Binding and then closing a socket yields a port nothing listens on, so the connection is
        // refused and maps to NetworkError.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(HttpResponse.NetworkError, assertThrows(HttpException.class,
                () -> mClient.httpGet("http://127.0.0.1:" + closedPort + "/", 2000)).getResponse());
    }

    @Test
    public void cancelEndsARunningRead() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> body = executor.submit(() -> mClient.httpGet(mBaseUrl + "/stream", 5000));
        assertTrue(mStreamStarted.await(5, TimeUnit.SECONDS));
        // Gives the client time to be blocked in its read before cancel is called.
        Thread.sleep(200);
        // cancel is expected to return true while a request is running.
        assertTrue(mClient.cancel());
        // Released only after cancel, so "b" is written after the read was cancelled.
        mStreamGoOn.countDown();
        // The body keeps what was read before cancel; the 3-second bound fails the test if cancel
        // did not end the read.
        assertTrue(body.get(3, TimeUnit.SECONDS).startsWith("a"));
        executor.shutdown();
    }
}
