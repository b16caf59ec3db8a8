/*
 * Stand-in for a CD-Multi sensor, the device itself, which can't be had here: its text protocol and
 * its measuring frames, shared by the LAN and USB stand-ins. Readings are computed: each cell
 * drifts on its own between 3600 and 4133 (1100 to 1900 on the matrix).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CdMulti {

    private static final Pattern BUS = Pattern.compile("bus_dev([1-4])='(\\d)'");

    private final String name;
    private final int blockSize;
    private final String[] ports = {"1", "0", "0", "0"};
    private boolean initialised;
    private boolean measuring;
    private int tick;
    /** Every command received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** name: the dev_name reported; blockSize: bytes of readings a frame. */
    public CdMulti(String name, int blockSize) {
        this.name = name;
        this.blockSize = blockSize;
    }

    /** The reply to a command, each ending "\n". */
    public synchronized String answer(String command) {
        received.add(command);
        if (command.startsWith("init")) {
            initialised = true;
            return "dev_name='" + name + "'\tserial='SN" + (100000 + name.length()) + "'\tsoft_ver='1.4'"
                    + "\tprotocol_ver='2'\twifi_mod='station'\tbat='87'\n";
        }
        if (command.startsWith("test"))
            return initialised ? "ok\n" : "no init\n";
        if (command.startsWith("close")) {
            initialised = measuring = false;
            return "closed\n";
        }
        if (!initialised)
            return "no init\n";
        if (command.startsWith("set_cfg")) {
            Matcher matcher = BUS.matcher(command);
            while (matcher.find())
                ports[Integer.parseInt(matcher.group(1)) - 1] = matcher.group(2);
            return config();
        }
        if (command.startsWith("get_cfg"))
            return config();
        if (command.startsWith("start_measure") || command.startsWith("stop_measure")) {
            measuring = command.startsWith("start");
            return "ok\n";
        }
        return "error\n";
    }

    public synchronized boolean isMeasuring() {
        return measuring;
    }

    public synchronized String port(int bus) {
        return ports[bus - 1];
    }

    private String config() {
        return "freq='512'\tbus_dev1='" + ports[0] + "'\tbus_dev2='" + ports[1] + "'\tbus_dev3='" + ports[2]
                + "'\tbus_dev4='" + ports[3] + "'\n";
    }

    /** The next frame: "data", a channel byte, the readings (16-bit little-endian) and their sum. */
    public synchronized byte[] nextFrame() {
        tick++;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write('d');
        frame.write('a');
        frame.write('t');
        frame.write('a');
        frame.write(0);
        int sum = 0;
        for (int cell = 0; cell < blockSize / 2; cell++) {
            int phase = (cell * 61 + tick * 7) % 1066;
            int value = 3600 + (phase < 533 ? phase : 1066 - phase);
            frame.write(value & 0xFF);
            frame.write(value >> 8);
            sum += value;
        }
        frame.write(sum & 0xFF);
        frame.write((sum >> 8) & 0xFF);
        return frame.toByteArray();
    }
}
