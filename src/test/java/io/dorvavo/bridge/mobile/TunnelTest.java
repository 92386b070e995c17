package io.dorvavo.bridge.mobile;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.After;
import org.junit.Test;

public class TunnelTest {
    @After
    public void clearHooks() {
        Mobile.setHostResolver(null);
        Mobile.setSocketProtector(null);
    }

    @Test
    public void tunnelRunsThroughBothHooksToTheServer() throws Exception {
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket peer = echo.accept()) {
                    peer.getInputStream().transferTo(peer.getOutputStream());
                } catch (Exception ignored) {
                }
            }).start();
            AtomicLong protectedFd = new AtomicLong(-1);
            Mobile.setHostResolver(host -> host.equals("bridge.test") ? echo.getInetAddress().getHostAddress() : host);
            Mobile.setSocketProtector(fd -> protectedFd.compareAndSet(-1, fd));
            assertEquals("", Mobile.start("bridge.test", "" + echo.getLocalPort(), "k", "", "/", "tcp"));
            assertTrue(protectedFd.get() >= 0);
            assertEquals("tcp", Mobile.currentTransport());
            assertEquals("", Mobile.send("ping".getBytes()));
            assertEquals("ping", new String(Mobile.readTimeout(5000)));
            Mobile.stop();
            assertFalse(Mobile.isConnected());
        }
    }

    @Test
    public void resolverFailureIsTheAnswer() {
        Mobile.setHostResolver(host -> {
            throw new Exception("no such host: " + host);
        });
        assertEquals("no such host: bridge.test", Mobile.start("bridge.test", "1", "k", "", "/", "tcp"));
        assertFalse(Mobile.isConnected());
    }
}
