/*
 * Stand-in for a CC3x Wi-Fi device waiting to be set up, which can't be had here: listens on
 * 127.0.0.1 at the port the SmartConfig stand-in sends to, keeps the settings it receives and
 * acknowledges them.
 */
package standin;

import com.integrity_project.smartconfiglib.FirstTimeConfig;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class SmartConfigDevice implements Closeable {

    private final DatagramSocket socket;
    /** The last settings received. */
    public volatile String settings;

    public SmartConfigDevice() throws Exception {
        socket = new DatagramSocket(FirstTimeConfig.PORT, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    settings = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                    byte[] ack = "ok".getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            }
        }, "SmartConfigDevice");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        socket.close();
    }
}
