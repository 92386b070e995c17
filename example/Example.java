import io.dorvavo.bridge.mobile.Mobile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Sends its arguments through the bridge tunnel to a loopback echo server and prints the answer. */
public class Example {
    public static void main(String[] args) throws Exception {
        ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            try (Socket peer = echo.accept()) {
                peer.getInputStream().transferTo(peer.getOutputStream());
            } catch (Exception ignored) {
            }
        });
        server.setDaemon(true);
        server.start();
        Mobile.setHostResolver(host -> echo.getInetAddress().getHostAddress());
        Mobile.setSocketProtector(fd -> true);
        System.out.print(Mobile.start("bridge.example", "" + echo.getLocalPort(), "key", "", "/", "tcp"));
        Mobile.send(String.join(" ", args).getBytes());
        System.out.println(new String(Mobile.readTimeout(5000)));
        System.out.print(Mobile.readLogs());
        Mobile.stop();
    }
}
