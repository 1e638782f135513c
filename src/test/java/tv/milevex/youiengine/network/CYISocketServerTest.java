/*
 * Runs the socket server on a system-chosen port and talks to it over loopback. Each
 * newline-terminated request line goes to the engine's nativeHandleRequest along with the server's
 * handle, the client socket and the line. The stubbed engine replies through _sendResponse on that
 * same socket. An empty line ends the connection. Stopping the server closes a connection that is
 * still waiting and then the listening port.
 */
package tv.milevex.youiengine.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import tv.milevex.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class CYISocketServerTest {
    @Before
    public void setUp() {
        Engine.reset();
    }

    @Test
    public void handsEachLineToTheEngineAndItsResponseToTheClientUntilAnEmptyLine() throws Exception {
        // Handle 42 comes back as the first argument of each request call. Port 0 lets the system
        // pick a port, which getLocalPort returns after _start.
        CYISocketServer server = new CYISocketServer(42L, 0);
        // The stub echoes "got " plus the request line, so each response can be matched to its
        // request.
        Engine.answer("nativeHandleRequest", (Engine.Reply) call -> {
            server._sendResponse((Socket) call.args[1], "got " + call.args[2] + "\n");
            return null;
        });
        server._start();
        int port = server.getLocalPort();
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
            client.setSoTimeout(5000);
            OutputStream out = client.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8));
            out.write("GET /a\nGET /b\n".getBytes(UTF_8));
            assertEquals("got GET /a", in.readLine());
            assertEquals("got GET /b", in.readLine());
            out.write("\n".getBytes(UTF_8));
            // After the empty line the server closes the connection, so readLine hits end of
            // stream and returns null.
            assertNull(in.readLine());
        }
        assertEquals(2, Engine.calls("nativeHandleRequest").size());
        assertEquals(42L, Engine.last("nativeHandleRequest").args[0]);

        // Two connections are opened. Only the first is given a request and a response; the second
        // is left waiting until the server stops.
        try (Socket busy = new Socket(InetAddress.getLoopbackAddress(), port);
             Socket waiting = new Socket(InetAddress.getLoopbackAddress(), port)) {
            busy.setSoTimeout(5000);
            waiting.setSoTimeout(5000);
            busy.getOutputStream().write("GET /c\n".getBytes(UTF_8));
            assertEquals("got GET /c", new BufferedReader(new InputStreamReader(busy.getInputStream(), UTF_8)).readLine());
            // Gives the server time to settle on the busy connection before it is stopped.
            Thread.sleep(200);
            server._stop();
            // The waiting connection must see end of stream (-1) once the server stops.
            assertEquals(-1, waiting.getInputStream().read());
        }
        assertFalse(server.isRunning());
        // Polls every 10 ms for up to 5 s until a connect is refused, since the listening port may
        // still accept briefly after _stop returns.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            try {
                new Socket(InetAddress.getLoopbackAddress(), port).close();
            } catch (ConnectException stopped) {
                break;
            }
            assertTrue("still accepting", System.currentTimeMillis() < end);
        }
    }
}
