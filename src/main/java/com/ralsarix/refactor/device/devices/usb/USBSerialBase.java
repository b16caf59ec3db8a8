/*
 * Drives a USB measuring device that speaks newline-terminated ASCII commands over two bulk
 * endpoints of its interface 1. connect opens and claims the link, then a worker thread runs init
 * and loadConfig and moves the state from CONNECTING to CONNECTED. start then launches a worker
 * that sends start_measure and splits the binary stream into framed, checksummed blocks of 16-bit
 * samples for the listener. The state ordinal, the started and running flags and the single
 * connection are shared by the caller thread and these workers. Device and config replies are also
 * kept in default shared preferences, where isShowWA reads them.
 */
package com.ralsarix.refactor.device.devices.usb;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralsarix.app.ActivitySaver;
import com.ralsarix.refactor.device.devices.DevInfo;
import com.ralsarix.refactor.device.devices.Device;

import java.nio.charset.Charset;
import java.util.LinkedList;

public abstract class USBSerialBase extends USBDevice {

    public static final String TAG = "USBSerialBase";
    /**
     * Parsed reply to init; null until init succeeds, and configPorts needs it set.
     */
    protected DevInfo m_devInfo = null;
    UsbInterface m_usbInterface = null;
    String m_serialNumber = null;
    String m_outputString = null;
    /**
     * Holds a Device.DeviceState ordinal; start, disconnect and isDeviceConnected branch on it.
     */
    public int m_state = 0;
    /**
     * True from a successful openDevice in connect until disconnect.
     */
    Boolean m_isStarted = false;
    /**
     * Set once start_measure is acknowledged; clearing it in stop or disconnect ends the read loop
     * in startRun after its current transfer returns.
     */
    Boolean m_isRunning = false;
    int m_maxChannel = 0;

    /**
     * Time of the last start call that was acted on, for the 500 ms debounce.
     */
    private long timeStart = 0;
    /**
     * Reused sample buffer for receivePacket; listeners get clones, never this list.
     */
    LinkedList<Integer> m_tempValsList = new LinkedList<>();

    public USBSerialBase(Context context) {
        super(context);
    }

    @Override
    public boolean isEqual(Object otherDevice) {
        // Matches when otherDevice is an int array whose first two entries are this model's vendor
        // and product IDs; any other object, or a shorter array, throws inside the try and yields
        // false.
        try {
            int[] usbDevice = (int[]) otherDevice;
            if (usbDevice[0] == getVendorID() && usbDevice[1] == getProductID()) {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }

        return false;
    }

    public DevInfo getDevInfo() {
        return m_devInfo;
    }

    @Override
    public void start(int key) {
        // Calls within 500 ms of the last accepted call are dropped without any callback, and
        // timeStart is renewed only by an accepted call.
        if (System.currentTimeMillis() - timeStart < 500) return;

        timeStart = System.currentTimeMillis();
        // CONNECTED and idle starts measuring on a max-priority worker; UNKNOWN and idle only
        // connects, so a second start is needed to measure; any other case, such as CONNECTING or
        // already running, reports onCannotConnect and resets the saved key to 0.
        if (m_state == Device.DeviceState.CONNECTED.ordinal() && !m_isRunning) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    startRun();
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } else {
            if (m_state == Device.DeviceState.UNKNOWN.ordinal() && !m_isRunning) {
                connect();
            } else {
                Log.d(TAG, "onCannotConnect in start()");
                ActivitySaver.getInstance().setKey(0);
                getDeviceToViewListener().onCannotConnect(USBSerialBase.this);
            }
        }
    }

    @Override
    public void stop() {
        if (!m_isRunning) return;

        // Runs on the caller's thread and waits for the reply; the measurement loop keeps reading
        // until its pending 2 s transfer ends.
        sendMessage("stop_measure\n");
        m_isRunning = false;
    }

    @Override
    public void hold() {
    }

    public void disconnect() {
        // close is sent only after connect has opened the link. The state resets to UNKNOWN, and
        // an attached listener is told.
        if (m_isStarted) {
            sendMessage("close\n");
        }
        m_isStarted = false;
        m_isRunning = false;
        if (this.getDeviceToViewListener() != null) {
            setState(Device.DeviceState.UNKNOWN.ordinal());
            this.getDeviceToViewListener().onDisconnect(USBSerialBase.this);
        } else {
            m_state = Device.DeviceState.UNKNOWN.ordinal();
        }
    }

    @Override
    public void setReady(boolean isReady) {
    }

    public boolean isDeviceConnected() {
        return m_state == Device.DeviceState.CONNECTED.ordinal();
    }

    public void close() {
        // closeRun goes to its own thread so the caller is not held up by the USB reads; unlike
        // disconnect it changes no flags or state.
        Thread closeTh = new Thread(new Runnable() {
            public void run() {
                closeRun();
            }
        });
        closeTh.start();
    }

    public void connect() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        if (manager == null) return;

        // No permission, a null connection or any exception while opening or claiming all end in
        // onRequestPermissions.
        if (manager.hasPermission(m_device)) {
            try {
                // A connection left by an earlier connect is closed, with its claimed interface.
                if (m_connection != null)
                    m_connection.close();
                m_connection = manager.openDevice(m_device);
                if (m_connection != null) {
                    // sendMessage writes on endpoint 0 and reads on endpoint 1 of this interface,
                    // so it must be set before any command is sent.
                    m_usbInterface = m_device.getInterface(1);
                    m_connection.claimInterface(m_usbInterface, true);
                    m_serialNumber = m_connection.getSerial();

                    setState(Device.DeviceState.CONNECTING.ordinal());
                    getDeviceToViewListener().onDeviceName(this, getDeviceName());

                    m_isStarted = true;
                    // The handshake blocks on USB transfers, so it runs off the caller thread; the
                    // state reaches CONNECTED only through connectRun.
                    Thread connectTh = new Thread(new Runnable() {
                        public void run() {
                            connectRun();
                        }
                    });
                    connectTh.start();
                } else {
                    getDeviceToViewListener().onRequestPermissions(this);
                }
            } catch (Exception ex) {
                getDeviceToViewListener().onRequestPermissions(this);
            }
        } else {
            getDeviceToViewListener().onRequestPermissions(this);
        }
    }


    public void setState(int state) {
        if (getDeviceToViewListener() != null) {
            // The listener is told before m_state changes, so a listener calling getState still
            // sees the previous state.
            getDeviceToViewListener().onStateChanged(this, state);
        }
        m_state = state;
    }


    public int getState() {
        return m_state;
    }


    /**
     * Callback for sendMessageInBackground; it is invoked on the worker thread, not the caller's.
     */
    public static interface Result {
        public void OnResult(Boolean result);
    }

    void saveDeviceInfo(String info) {
        // Stores the raw init reply under device_info; apply writes in the background, and
        // isShowWA reads it back through getDeviceInfo.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("device_info", info);
        spe.apply();
    }

    void saveDeviceConfigInfo(String info) {
        // Stores the raw get_cfg reply under config_device_info, read back by getDeviceConfigInfo
        // for isShowWA.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("config_device_info", info);
        spe.apply();
    }

    String getDeviceInfo() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when nothing has been saved yet.
        return sp.getString("device_info", "");

    }

    String getDeviceConfigInfo() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("config_device_info", "");

    }

    /**
     * Sends a command on a worker; if the device answers no init it is initialized with
     * init(true), the command is resent and close follows, and the callback gets false only when
     * that init fails.
     */
    public void sendMessageInBackground(final String message, final Result result) {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                Boolean res = true;
                String answer = sendMessage(message);
                if (answer != null && answer.equalsIgnoreCase("no init\n")) {
                    if (!init(true)) {
                        result.OnResult(false);
                        return;
                    } else {
                        sendMessage(message);
                        sendMessage("close" + "\n");
                    }
                }

                result.OnResult(res);
            }
        });
        thread.start();
    }

    String sendMessage(String message) {
        UsbEndpoint epIN = m_usbInterface.getEndpoint(1);
        UsbEndpoint epOUT = m_usbInterface.getEndpoint(0);

        int packetMax = 64;
        byte[] inBuffer = new byte[packetMax];

        m_outputString = message;


        byte[] outBuffer = message.getBytes(Charset.forName("US-ASCII"));
        Log.d(TAG, "USB send: " + message);
        m_connection.bulkTransfer(epOUT, outBuffer, outBuffer.length, 500);

        Boolean isFirstReceive = true;
        int timeoutCount = 0;
        String result = null;


        // Reads 64-byte packets with 25 ms timeouts and concatenates them; before the first byte
        // arrives up to 10 empty reads are retried, so the 11th gives up after about 275 ms, and
        // after any data the first empty read ends the reply. Packets "dev_" then "name=x" return
        // "dev_name=x"; no reply returns null.
        while (true) {
            int bytesReceived = m_connection.bulkTransfer(epIN, inBuffer, packetMax, 25);
            if (bytesReceived > 0) {
                isFirstReceive = false;
                // The whole 64-byte buffer is decoded and then cut to the bytes actually received,
                // so stale bytes from an earlier packet are dropped.
                String responseString = new String(inBuffer, Charset.forName("US-ASCII")).substring(0, bytesReceived);

                if (result != null) {
                    responseString = result + responseString;
                }
                result = responseString;
            } else {
                if (isFirstReceive && ++timeoutCount <= 10) {
                    continue;
                }
                break;
            }
        }

        Log.d(TAG, "USB rec: " + result);

        return result;
    }

    Boolean loadConfig() {
        // The reply counts as a configuration only if it contains freq; only then is it saved.
        String config = sendMessage("get_cfg" + "\n");
        Boolean result = true;
        if (config == null || !config.contains("freq")) {
            result = false;
        } else {
            saveDeviceConfigInfo(config);
        }
        return result;
    }

    void connectRun() {
        // Runs on the connect worker: init without forcing, then loadConfig; either failing
        // reports onCannotConnect and the state stays CONNECTING.
        if (init(false)) {
            if (!loadConfig()) {
                connectionLost();
                return;
            } else {
                connected();
            }
        } else {
            connectionLost();
        }
    }

    void closeRun() {
        sendMessage("close\n");
    }

    /**
     * Leaves m_state as it is; it only resets the saved key and tells the listener.
     */
    void connectionLost() {
        Log.d(TAG, "onCannotConnect in connectionLost()");
        ActivitySaver.getInstance().setKey(0);
        getDeviceToViewListener().onCannotConnect(USBSerialBase.this);
    }

    void connected() {
        setState(Device.DeviceState.CONNECTED.ordinal());
    }

    /**
     * With forceInit false it first sends test; a no init reply goes straight to init, while any
     * other or no reply leads to repeating close until the device answers closed or no init. With
     * forceInit true it sends init at once. Success needs a reply containing dev_name, which is
     * saved and parsed into m_devInfo.
     */
    Boolean init(Boolean forceInit) {
        Boolean result = true;
        String answer = null;
        if (!forceInit) {
            answer = sendMessage("test\n");
        }

        if (!forceInit && (answer == null || !answer.equalsIgnoreCase("no init\n"))) {
            // keep sending "close" until the device reports it is closed, then initialize it
            UsbEndpoint epIN = m_usbInterface.getEndpoint(1);
            UsbEndpoint epOUT = m_usbInterface.getEndpoint(0);
            int packetMax = 64;
            byte[] inBuffer = new byte[packetMax];
            m_outputString = "close\n";

            byte[] outBuffer = "close\n".getBytes(Charset.forName("US-ASCII"));
            m_connection.bulkTransfer(epOUT, outBuffer, outBuffer.length, 500);
            int timeoutCount = 0;
            // Each received packet is compared on its own, and any other data resets the
            // empty-read count. Every empty 25 ms read resends close, and after 200 consecutive
            // empty reads init returns false.
            while (true) {
                int bytesReceived = m_connection.bulkTransfer(epIN, inBuffer, packetMax, 25);
                if (bytesReceived > 0) {
                    String responsString = new String(inBuffer, Charset.forName("US-ASCII")).substring(0, bytesReceived);

                    // Either answer sends control to the forced branch through the recursive call.
                    if (responsString != null && (responsString.equalsIgnoreCase("closed\n") || responsString.equalsIgnoreCase("no init\n"))) {
                        return init(true);
                    }
                    timeoutCount = 0;
                    continue;
                } else {
                    if (++timeoutCount <= 200) {
                        m_connection.bulkTransfer(epOUT, outBuffer, outBuffer.length, 500);
                        continue;
                    }
                    break;
                }
            }
            return false;
        }
        answer = sendMessage("init\n");

        if (answer == null || !answer.contains("dev_name")) {
            return false;
        } else {
            saveDeviceInfo(answer);
            m_devInfo = new DevInfo(answer);
        }

        return result;
    }

    /**
     * Only RTA mode builds a command; each port keeps the value 2 and every other value is written
     * as 0, and the line is sent only when some port held neither 2 nor 0. For ports 2, 1, 0, 0
     * the tab-separated line is set_cfg, bus_dev1='2', bus_dev2='0', bus_dev3='0', bus_dev4='0',
     * sent because port 2 was 1. Needs m_devInfo from init.
     */
    void configPorts() {
        Boolean needToSend = false;

        StringBuilder cmd = new StringBuilder();

        cmd.append("set_cfg");

        switch (getMode()) {
            case RTA:

                String p = m_devInfo.getPort1();

                if (!p.equalsIgnoreCase("2")) {
                    if (!p.equalsIgnoreCase("0")) {
                        needToSend = true;
                    }
                    p = "0";
                }

                cmd.append("\t").append("bus_dev" + Integer.toString(1) + "='" + p + "'");

                p = m_devInfo.getPort2();

                if (!p.equalsIgnoreCase("2")) {
                    if (!p.equalsIgnoreCase("0")) {
                        needToSend = true;
                    }
                    p = "0";
                }

                cmd.append("\t").append("bus_dev" + Integer.toString(2) + "='" + p + "'");

                p = m_devInfo.getPort3();

                if (!p.equalsIgnoreCase("2")) {
                    if (!p.equalsIgnoreCase("0")) {
                        needToSend = true;
                    }
                    p = "0";
                }

                cmd.append("\t").append("bus_dev" + Integer.toString(3) + "='" + p + "'");

                p = m_devInfo.getPort4();
                if (!p.equalsIgnoreCase("2")) {
                    if (!p.equalsIgnoreCase("0")) {
                        needToSend = true;
                    }
                    p = "0";
                }

                cmd.append("\t").append("bus_dev" + Integer.toString(4) + "='" + p + "'");
                break;

            default:
                break;
        }

        cmd.append("\n");
        if (needToSend)
            sendMessage(cmd.toString());

    }

    /**
     * myDataBuffer is one block plus its two checksum bytes, and the loop stops before those two.
     * Bytes pair up little-endian with the low byte made unsigned and the high byte left signed,
     * so 0x34, 0xFF gives -204. Every getBlockSize()/2 samples a clone of the list goes to the
     * listener and the list is cleared.
     */
    void receivePacket(byte[] myDataBuffer) {
        m_tempValsList.clear();
        int packetSize = getBlockSize();

        for (int i = 0; i < myDataBuffer.length - 2; i += 2) {
            int b1 = myDataBuffer[i]; if (b1 < 0) b1 += 256;
            int b2 = myDataBuffer[i + 1];

            int tVal = b2 << 8 | b1;
            m_tempValsList.add(tVal);

            if (m_tempValsList.size() == packetSize / 2) {
                getDeviceToViewListener().onMessageRead(this, 0, (LinkedList<Integer>) m_tempValsList.clone());
                m_tempValsList.clear();
            }
        }
    }

    /**
     * Rebuilds DevInfo from the saved init and config replies, so it needs no live connection, and
     * returns true when any of the four ports is set to 3.
     */
    public boolean isShowWA() {
        String info = getDeviceInfo();
        if (info != null) {
            DevInfo di = new DevInfo(info);
            di.loadPortsInfo(getDeviceConfigInfo());
            if (di.getPort1().equalsIgnoreCase("3"))
                return true;
            else if (di.getPort2().equalsIgnoreCase("3"))
                return true;
            else if (di.getPort3().equalsIgnoreCase("3"))
                return true;
            else if (di.getPort4().equalsIgnoreCase("3"))
                return true;

        }
        return false;
    }

    /**
     * Maps a signed byte to 0..255, so -1 becomes 255.
     */
    public Short ByteToShort(byte value) {
        Short res = Short.valueOf((short) value);
        if (res < 0) res = (short) (res + 256);
        return res;
    }

    void startRun() {
        // The reply to stop_measure is discarded. A no init answer to start_measure triggers
        // init(true), loadConfig and a second start_measure.
        sendMessage("stop_measure\n");
        String answer = sendMessage("start_measure\n");
        Boolean result = true;
        if (answer != null && answer.equalsIgnoreCase("no init\n")) {
            if (!init(true)) {
                setState(Device.DeviceState.UNKNOWN.ordinal());
                if (this.getDeviceToViewListener() != null) {
                    Log.d(TAG, "onCannotConnect in startRun(1)");
                    ActivitySaver.getInstance().setKey(0);
                    this.getDeviceToViewListener().onCannotConnect(USBSerialBase.this);
                }
                return;
            } else {
                loadConfig();
                answer = sendMessage("start_measure\n");
            }
        }

        // Only an exact ok reply starts the loop; anything else sets UNKNOWN and reports
        // onCannotConnect.
        if (answer != null && answer.equalsIgnoreCase("ok\n")) {
            m_maxChannel = 1;
            UsbEndpoint epIN = m_usbInterface.getEndpoint(1);

            m_isRunning = true;
            byte[] myDataBuffer = new byte[10];
            byte[] bufLabel = new byte[5];
            byte[] inBuffer = new byte[20480];

            int myBufferSize = 0;
            int mDataReadIndex = 0;
            int checksum = 0;

            // Reads up to 20480 bytes with a 2 s timeout; empty reads just loop, so the loop exits
            // only when m_isRunning is cleared.
            while (m_isRunning) {
                int bytesReceived = m_connection.bulkTransfer(epIN, inBuffer, 20480, 2000);
                if (bytesReceived <= 0) {
                    continue;
                }

                for (int ii = 0; ii < bytesReceived; ii++) {
                    // A 5-byte sliding window of the latest bytes; a header is seen when its first
                    // four bytes spell data, so the one byte after data is dropped and the next
                    // byte starts a block of getBlockSize()+2 bytes.
                    System.arraycopy(bufLabel, 1, bufLabel, 0, 4);
                    bufLabel[4] = inBuffer[ii];
                    String labelStr = new String(bufLabel, 0, 5);

                    boolean goodHeader = labelStr.startsWith("data");
                    if (goodHeader) {
                        mDataReadIndex = 0;
                        myBufferSize = getBlockSize() + 2; // data block + 2 bytes of checksum
                        checksum = 0;
                        myDataBuffer = new byte[myBufferSize];
                    } else if (myBufferSize > 0) {

                        // The checksum sums the data as little-endian 16-bit words: at each even
                        // index short of the last two bytes the latest pair is added, so the
                        // trailing checksum word is left out.
                        myDataBuffer[mDataReadIndex++] = inBuffer[ii];
                        //checksum start
                        if (myBufferSize - mDataReadIndex > 1 &&
                                mDataReadIndex % 2 == 0) {
                            short s1 = ByteToShort(myDataBuffer[mDataReadIndex - 2]);
                            short s2 = ByteToShort(myDataBuffer[mDataReadIndex - 1]);
                            checksum += s1 + s2 * 256;
                        }
                        //checksum end

                        if (mDataReadIndex >= myBufferSize) {

                            //checksum start
                            checksum = checksum & 0xffff; //reduce checksum to 2bytes
                            // The 16-bit sum is compared with the last two bytes read
                            // little-endian; data 01 00 02 00 with trailer 03 00 sums to 3 and
                            // passes, while a mismatch only logs and drops the block.
                            short s2 = ByteToShort(myDataBuffer[myBufferSize - 1]);
                            short s1 = ByteToShort(myDataBuffer[myBufferSize - 2]);
                            int crc = s1 + s2 * 256;
                            Log.d(TAG, "USB rec. meas. data: " + myBufferSize + ", calc cs: " + checksum + "  rec cs: " + crc);
                            if (checksum != crc) {
                                Log.e(TAG, "WRONG CS!!!");
                            } else { //checksum end
                                receivePacket(myDataBuffer);
                            }
                            // A zero size stops storing bytes until the next header.
                            mDataReadIndex = 0;
                            myBufferSize = 0;
                        }
                    }
                }
            }
        } else {
            setState(Device.DeviceState.UNKNOWN.ordinal());
            if (this.getDeviceToViewListener() != null) {
                Log.d(TAG, "onCannotConnect in startRun(2)");
                ActivitySaver.getInstance().setKey(0);
                this.getDeviceToViewListener().onCannotConnect(USBSerialBase.this);
            }
        }
    }
}
