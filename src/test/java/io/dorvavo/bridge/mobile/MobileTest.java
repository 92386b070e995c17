/*
 * Tests Mobile's static API: tunnel start and stop through the resolver and socket-protector
 * hooks, proxy and exit mode changes with their log entries, and share-link and script-version
 * helpers. The hooks and logs are static state shared across tests.
 */
package io.dorvavo.bridge.mobile;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;

public class MobileTest {
    @Test
    public void tunnelRunsThroughBothHooksOrReportsTheLookup() throws Exception {
        var echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // A one-element array, so the lambda can record the descriptor it was given; -1 marks that
        // it was never called.
        long[] protectedFd = {-1};
        Mobile.setHostResolver(host -> echo.getInetAddress().getHostAddress());
        // Records every descriptor and approves only non-negative ones.
        Mobile.setSocketProtector(fd -> (protectedFd[0] = fd) >= 0);
        // An empty string from start means success.
        assertEquals("", Mobile.start("bridge.test", "" + echo.getLocalPort(), "k", "", "/", "tcp"));
        assertTrue(protectedFd[0] >= 0);
        Mobile.send("ping".getBytes());
        var peer = echo.accept();
        peer.getOutputStream().write(peer.getInputStream().readNBytes(4));
        assertEquals("ping", new String(Mobile.readTimeout(5000)));
        Mobile.stop();
        assertFalse(Mobile.isConnected());
        // A resolver that throws should make start fail without connecting.
        Mobile.setHostResolver(host -> {
            throw new Exception("no " + host);
        });
        // Start reports the failure by returning the exception's message instead of throwing.
        assertEquals("no bridge.test", Mobile.start("bridge.test", "1", "k", "", "/", "tcp"));
        assertFalse(Mobile.isConnected());
    }

    @Test
    public void proxyAndExitRunFromStartToStopAndAreLogged() {
        // Drains earlier entries, so the later assertion sees only this test's calls.
        Mobile.readLogs();
        Mobile.startProxy("s", "1", "k", "", "/", "m", "b", "1080", "d", "a");
        assertEquals("proxy", Mobile.connectionMode());
        Mobile.stopProxy();
        Mobile.startExit("n", "u", "k", "", "/", "m");
        assertEquals("exit", Mobile.connectionMode());
        Mobile.stopExit();
        assertEquals("", Mobile.connectionMode());
        assertEquals("startProxy\nstopProxy\nstartExit\nstopExit\n", Mobile.readLogs());
        // Reading the logs empties them.
        assertEquals("", Mobile.readLogs());
    }

    @Test
    public void shareLinksAndScriptVersions() throws Exception {
        var text = "see " + Mobile.makeShareLink("{}") + " now";
        assertEquals("{}", Mobile.readShareLink(text));
        assertEquals("", Mobile.readShareLink("no link"));
        // Unlike readShareLink, parseShareLink rejects a link with text around it.
        assertThrows(Exception.class, () -> Mobile.parseShareLink(text));
        // Compared part by part as numbers, so 10 beats 9, although "1.10" < "1.9" as strings.
        assertEquals(1, Mobile.compareScriptVersions("1.10", "1.9"));
        // The missing part of "2" counts as equal to the 0 of "2.0".
        assertEquals(0, Mobile.compareScriptVersions("2", "2.0"));
        assertNotEquals(Mobile.scriptFingerprint("a"), Mobile.scriptFingerprint("b"));
    }
}
