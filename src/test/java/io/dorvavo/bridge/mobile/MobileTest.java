package io.dorvavo.bridge.mobile;

import static org.junit.Assert.*;

import org.junit.Test;

public class MobileTest {
    @Test
    public void proxyAndExitRunFromStartToStop() {
        assertEquals("", Mobile.startProxy("s", "1", "k", "", "/", "m", "b", "1080", "d", "a"));
        assertTrue(Mobile.proxyIsRunning());
        assertEquals("proxy", Mobile.connectionMode());
        Mobile.stopProxy();
        assertEquals("", Mobile.startExit("n", "u", "k", "", "/", "m"));
        assertFalse(Mobile.proxyIsRunning());
        assertEquals("exit", Mobile.connectionMode());
        Mobile.stopExit();
        assertFalse(Mobile.exitIsRunning());
        assertEquals("", Mobile.connectionMode());
    }

    @Test
    public void loggedCallsShowUpInOrderOnce() {
        Mobile.readLogs();
        Mobile.startSession("u", "c");
        Mobile.nodeDisconnect();
        Mobile.cancelCaptcha();
        Mobile.phpCall("m", "b");
        assertFalse(Mobile.networkChanged(false));
        assertEquals("startSession\nnodeDisconnect\ncancelCaptcha\nphpCall\nnetworkChanged\n", Mobile.readLogs());
        assertEquals("", Mobile.readLogs());
        assertEquals(Integer.parseInt(Mobile.nodeNewChannel()) + 1, Integer.parseInt(Mobile.nodeNewChannel()));
    }
}
