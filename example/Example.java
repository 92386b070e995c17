/*
 * Runs one round trip through Mobile against an echo server on loopback. The resolver answers
 * every host with that server's address, and start is given its port. The main thread then accepts
 * the connection and plays the server. The reply comes back through readTimeout, followed by the
 * collected logs.
 */
import io.dorvavo.bridge.mobile.Mobile;
import java.net.InetAddress;
import java.net.ServerSocket;

/** Sends its arguments through the tunnel to a loopback echo server and prints the answer. */
public class Example {
    public static void main(String[] args) throws Exception {
        // Port 0 takes any free port and the backlog is 1, which is enough for the single
        // connection.
        var echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Mobile.setHostResolver(host -> echo.getInetAddress().getHostAddress());
        Mobile.setSocketProtector(fd -> true);
        System.out.print(Mobile.start("bridge.example", "" + echo.getLocalPort(), "key", "", "/", "tcp"));
        byte[] text = String.join(" ", args).getBytes();
        Mobile.send(text);
        var peer = echo.accept();
        // Echoes exactly as many bytes as were sent; readNBytes blocks until they have all
        // arrived.
        peer.getOutputStream().write(peer.getInputStream().readNBytes(text.length));
        System.out.println(new String(Mobile.readTimeout(5000)));
        System.out.print(Mobile.readLogs());
        Mobile.stop();
    }
}
