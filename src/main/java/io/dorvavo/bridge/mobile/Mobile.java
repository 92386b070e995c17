/*
 * Exposes static native entry points whose bodies live on the Go side of a gobind binding and are
 * reached through the go.Seq runtime. The static initializer readies Seq and then calls _init, so
 * the native methods are usable once the class has loaded. The two setters pass Java-implemented
 * HostResolver and SocketProtector objects into Go. The two nested proxy classes work the other
 * way: they wrap Go-owned objects, known only by an integer reference number, so Java can call
 * them through the same interfaces.
 */
package io.dorvavo.bridge.mobile;

import go.Seq;

/**
 * Abstract with a private constructor, so it is never instantiated and every member is reached
 * statically.
 */
public abstract class Mobile {
    static {
        // Seq is touched before _init so that the Seq runtime is initialized before the first
        // native call into Go is made.
        Seq.touch();
        _init();
    }

    /**
     * Blocks instantiation, including by subclasses, since the only constructor is private.
     */
    private Mobile() {
    }

    private static native void _init();

    /**
     * Has an empty body; calling it only forces class loading, which runs the static initializer
     * above if it has not run yet.
     */
    public static void touch() {
    }

    /**
     * Hands a Java object to Go; once it crosses the boundary, Go can call back into its protect
     * method.
     */
    public static native void setSocketProtector(SocketProtector spt);

    public static native void setHostResolver(HostResolver hr);

    public static native void setLowMemory(boolean enabled);

    public static native void setDebugLevel(long level);

    public static native String start(String server, String port, String key, String spass, String path, String bridge);

    public static native void stop();

    public static native String startExit(String nodeID, String apiURL, String key, String spass, String path, String mode);

    public static native void stopExit();

    public static native boolean exitIsRunning();

    public static native boolean exitIsConnected();

    public static native long exitBytesSent();

    public static native long exitBytesReceived();

    public static native String streamExitIP();

    public static native String startStreamPacket(String server, String key);

    public static native String startStreamProxy(String server, String key, String bind, String spass, String auth, String dns);

    public static native String startSessionExit(String path, String apiURL);

    public static native String startSessionProxy(String path, String apiURL, String bind, String spass, String auth, String dns);

    public static native void stopProxy();

    public static native String startProxy(String server, String port, String key, String spass, String path, String mode, String bind, String socksPort, String dns, String auth);

    public static native String startSession(String apiURL, String code);

    public static native String nodeConnect(String apiURL, long port, String spass, String auth, String pubKey, String dns, String country);

    public static native void nodeDisconnect();

    public static native void nodeCancelVerify();

    public static native String nodeVerify(String phone, String code, String apiURL, long port);

    public static native String nodeNewChannel();

    public static native String nodeShareLink(String group, String phone, String code, String apiURL, long port) throws Exception;

    public static native String nodeRemove(String apiURL, String phone);

    public static native String nodePlan(String path, long n, String dns, boolean diff);

    public static native String nodeCheckDocument(String userID);

    public static native String nodeCreateCupsRooms();

    public static native String nodeApply(String path, String title, String exposureJSON, long periodMinutes, boolean diff, String api);

    public static native byte[] read();

    public static native byte[] readTimeout(long ms);

    public static native String send(byte[] data);

    public static native String currentTransport();

    public static native String currentTransports();

    public static native String connectionMode();

    public static native boolean isConnected();

    public static native boolean proxyIsConnected();

    public static native long proxyBytesSent();

    public static native long proxyBytesReceived();

    public static native boolean proxyIsRunning();

    public static native String readLogs();

    public static native boolean pendingCaptchaRemote();

    public static native boolean pendingCaptchaOwn();

    public static native String pendingCaptchaProxy();

    public static native String pendingCaptchaReason();

    public static native String pendingCaptchaURL();

    public static native String pendingCaptchaHTML();

    public static native String pendingCaptchaTransport();

    public static native void cancelCaptcha();

    public static native String submitCaptchaCookies(String cookies);

    public static native String submitCaptchaData(String data);

    public static native String submitProviderCookies(String cookies);

    public static native String setCookieStorePath(String path);

    public static native void setInitialCookies(String cookies);

    public static native String phpCall(String method, String body);

    public static native String phpProgress();

    public static native void phpCancel();

    public static native String makeShareLink(String json);

    public static native String parseShareLink(String link) throws Exception;

    public static native String exitShareLink(String mode, String key) throws Exception;

    public static native String readShareLink(String text);

    public static native String shareSessionSpecs(String json) throws Exception;

    public static native byte[] shareQRPNG(String text, long size) throws Exception;

    public static native boolean scriptEngineAvailable();

    public static native String scriptEngineSelfTest(String name);

    public static native String scriptFingerprint(String source);

    public static native String scriptSettings(byte[] json, byte[] source, String id, String updatedAt, String persistPath);

    public static native String inspectTransport(byte[] json, byte[] source, String body);

    public static native String checkScriptUpdate(String channel, String body);

    public static native long compareScriptVersions(String a, String b);

    public static native String applyScriptUpdate(String channel, String oldURL, String newURL, boolean allowMobile);

    public static native String rollbackScript(String channel, String updatedAt);

    public static native String officialScriptKey();

    public static native boolean networkChanged(boolean captcha);

    private static final class proxyHostResolver implements Seq.Proxy, HostResolver {
        /**
         * Integer handle naming the Go-side object this wrapper stands for; it is fixed at
         * construction and shared by every call the wrapper forwards.
         */
        private final int refnum;

        /**
         * Called when this wrapper is passed back into Go; it returns the same refnum, so Go
         * resolves the value to its own object rather than a new Java reference.
         */
        @Override
        public final int incRefnum() {
            // Raises the Go-side reference count before the number is handed over, so the Go
            // object stays alive while Go holds it again.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyHostResolver(int refnum) {
            this.refnum = refnum;
            // Registers this wrapper with Seq against the refnum, tying the Go object's lifetime
            // to this Java instance.
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native String lookup(String host) throws Exception;

    }

    /**
     * Java view of a Go-implemented SocketProtector, with the same refnum tracking and counting as
     * the host resolver wrapper above.
     */
    private static final class proxySocketProtector implements Seq.Proxy, SocketProtector {
        private final int refnum;

        @Override
        public final int incRefnum() {
            // Same counting as the resolver's incRefnum: the count is raised before the refnum is
            // returned to Go.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxySocketProtector(int refnum) {
            this.refnum = refnum;
            // Registration happens in the constructor, so any instance Seq creates is tracked from
            // the start.
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native boolean protect(long fd);

    }

}
