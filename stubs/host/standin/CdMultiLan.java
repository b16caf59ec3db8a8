/*
 * Stand-in for a CD-Multi sensor on the network: answers its commands on a UDP port of 127.0.0.1,
 * each to the sender's address and port, and after "start_measure" sends a frame every 50 ms to
 * the sender until "stop_measure". announce() makes it known by multicast DNS on 127.0.0.1, as
 * "name:port". close() takes it off the network.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class CdMultiLan implements Closeable {

    public final CdMulti device;
    private final DatagramSocket socket;
    private volatile SocketAddress streamTo;
    private JmDNS jmdns;

    public CdMultiLan(CdMulti device) throws Exception {
        this.device = device;
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread commands = new Thread(this::answerCommands, "CdMultiLan");
        commands.setDaemon(true);
        commands.start();
        Thread frames = new Thread(this::sendFrames, "CdMultiLan frames");
        frames.setDaemon(true);
        frames.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void announce(String name) throws Exception {
        jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "cdmulti");
        jmdns.registerService(ServiceInfo.create("_cdmulti._udp.local.", name + ":" + getPort(), getPort(), name));
    }

    private void answerCommands() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String command = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
                String reply = device.answer(command);
                if (command.startsWith("start_measure"))
                    streamTo = packet.getSocketAddress();
                byte[] bytes = reply.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (Exception e) {
                // closed
            }
        }
    }

    private void sendFrames() {
        while (!socket.isClosed()) {
            try {
                Thread.sleep(50);
                if (device.isMeasuring() && streamTo != null) {
                    byte[] frame = device.nextFrame();
                    socket.send(new DatagramPacket(frame, frame.length, streamTo));
                }
            } catch (Exception e) {
                // closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
        if (jmdns != null)
            jmdns.close();
    }
}
