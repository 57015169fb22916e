/*
 * Tests start a real HttpServer on a free loopback port and drive it over HTTP/1.1 with the JDK
 * client. Each test gets a fresh port and server from createServer and stopServer, and registers
 * its handlers before calling start. The shared ECHO handler folds parameters and content into one
 * string, so most checks compare a single response body.
 */
package io.renvaza.httprpc;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.concurrent.FastThreadLocalThread;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HttpServerTest {

    /**
     * For a=1&a=2&b=3 this yields "1 null [a, b] ..." because getParameter gives the first value;
     * the TreeSet sorts the names so the text does not depend on the order of the server's name
     * collection.
     */
    private static final HttpRequestHandler ECHO = (request, response) -> response.send(
            request.getParameter("a") + " " + request.getParameter("absent") + " "
                    + new TreeSet<>(request.getParameterNames()) + " " + request.getContent());

    private final HttpClient mClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private int mPort;
    private HttpServer mServer;

    @BeforeEach
    void createServer() throws Exception {
        // Port 0 lets the OS pick a free port; the socket closes before the server binds it, so
        // the port is only likely, not guaranteed, to stay free.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            mPort = socket.getLocalPort();
        }
        mServer = new HttpServer(mPort);
    }

    @AfterEach
    void stopServer() {
        // Runs after every test, so in stopClosesThePort stop is called a second time.
        mServer.stop();
    }

    /**
     * Every request carries a form content type and a body, even GET and PUT; the 10-second
     * timeout bounds each call so a hung connection fails instead of blocking.
     */
    private java.net.http.HttpResponse<String> send(String method, String path, String body) throws Exception {
        return mClient.send(java.net.http.HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + mPort + path))
                .method(method, BodyPublishers.ofString(body))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .build(), BodyHandlers.ofString());
    }

    @Test
    void startBindsThePortAndSaysSo() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured to check the listening message and restored in finally so a failing
        // start cannot leave System.out redirected.
        System.setOut(new PrintStream(printed, true));
        try {
            mServer.start();
        } finally {
            System.setOut(out);
        }
        assertEquals("Server is listening on port " + mPort + System.lineSeparator(), printed.toString());
        // Connecting succeeds only if start has already bound the port.
        new Socket(InetAddress.getLoopbackAddress(), mPort).close();
    }

    @Test
    void getHandlerReceivesTheQueryParameters() throws Exception {
        mServer.addGetHandler("/echo", ECHO);
        mServer.start();
        java.net.http.HttpResponse<String> response = send("GET", "/echo?a=1&a=2&b=3", "");
        assertEquals(200, response.statusCode());
        assertEquals("1 null [a, b] null", response.body());
    }

    @Test
    void postHandlerReceivesTheFormAndTheRawBody() throws Exception {
        mServer.addPostHandler("/echo", ECHO);
        mServer.start();
        assertEquals("1 null [a, b] a=1&a=2&b=3", send("POST", "/echo", "a=1&a=2&b=3").body());
        // A body that cannot be decoded closes the connection instead of leaving it open.
        IOException failure = assertThrows(IOException.class, () -> send("POST", "/echo", "a=50%"));
        // HttpTimeoutException is itself an IOException, so this separates a closed connection
        // from a request that waited out the timeout.
        assertFalse(failure instanceof HttpTimeoutException, failure.toString());
    }

    @Test
    void responseCarriesHeadersStatusAndTheWholeContent() throws Exception {
        // 16,000,000 characters, large enough that the body cannot arrive in one small chunk.
        String content = "made".repeat(4_000_000);
        mServer.addGetHandler("/made", (request, response) -> response.setHeader("X-Made", "yes")
                .setContentType("text/plain")
                .setContentLength(String.valueOf(content.length()))
                .send(HttpResponseStatus.CREATED, content));
        mServer.start();
        java.net.http.HttpResponse<String> response = send("GET", "/made", "");
        assertEquals(201, response.statusCode());
        assertEquals("yes", response.headers().firstValue("X-Made").orElse(null));
        assertEquals("text/plain", response.headers().firstValue("Content-Type").orElse(null));
        assertEquals(content, response.body());
    }

    @Test
    void unmatchedPathsAndMethodsGetAnEmptyNotFound() throws Exception {
        mServer.addGetHandler("/echo", ECHO);
        mServer.start();
        // A PUT or POST to a GET-only path gets 404 like an unknown path.
        for (String[] request : new String[][] {{"GET", "/absent"}, {"PUT", "/echo"}, {"POST", "/echo"}}) {
            java.net.http.HttpResponse<String> response = send(request[0], request[1], "a=1");
            assertEquals(404, response.statusCode());
            assertEquals("", response.body());
        }
    }

    @Test
    void handlerRunsOffTheEventLoopAndMaySendLaterFromAnotherThread() throws Exception {
        mServer.addGetHandler("/later", (request, response) -> {
            // Netty runs its event loops on FastThreadLocalThreads, so false shows the handler ran
            // elsewhere; send then runs 200 ms later on yet another thread, after the handler has
            // returned.
            boolean onEventLoop = Thread.currentThread() instanceof FastThreadLocalThread;
            CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS)
                    .execute(() -> response.send("on event loop: " + onEventLoop));
        });
        mServer.start();
        assertEquals("on event loop: false", send("GET", "/later", "").body());
    }

    @Test
    void stopClosesThePort() throws Exception {
        mServer.start();
        mServer.stop();
        // The refused connection shows stop released the listening socket.
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), mPort));
    }

}
