/*
 * Runs a background thread with its own Looper that initialises the Libusb library and then waits
 * for messages. The constructor starts the thread; run creates the Handler, releases a one-count
 * latch, calls init and records its result, then loops. Callers get the Handler through
 * getHandler, which blocks on the latch, and send it the CMD codes; replies go to UIHandler as SIG
 * codes, negative ones for failures.
 */
package com.ralsarix.processing;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ralsarix.bt.Libusb;

import java.util.concurrent.CountDownLatch;

public class LoopingThread extends Thread {
    private static final String tag = "LoopingThread";
    /**
     * Static, so it is shared by every instance and holds the Handler created by whichever thread
     * assigned it last.
     */
    private static Handler handler;
    private Libusb mUsb;

    private CountDownLatch syncLatch = new CountDownLatch(1);

    public int LibInitResult = -1;
    public long UsbOpenResult = -1;
    public int UsbAudioStartResult = -1;

    public UsbDevice device;

    public int usbfd = -1;

    /**
     * While this is null, UISendMsg drops every signal without reporting it.
     */
    public Handler UIHandler = null;

    private short[] arr = new short[128*1000];
    private short[] file = new short[160*1000];

    public LoopingThread() {
        // The thread starts here, so run can reach the exception signal before the caller has
        // assigned UIHandler, and that signal is then lost.
        start();
    }

    @Override
    public void run() {
        // The handler of this thread's Looper is what getHandler waits for.
        Looper.prepare();
        handler = new Handler();
        // The latch is released before Libusb is created, so getHandler can return while getLib
        // still returns null.
        syncLatch.countDown();
        try {
            Log.d(tag, "LoopThread started.");

            mUsb = new Libusb();
            LibInitResult = mUsb.init(null);
            Log.d(tag, "Lib init error = " + LibInitResult);
        } catch (Exception e) {
            Log.d(tag, "LoopingThread Exception: " + e.getMessage());
            UISendMsg(SIG_CMD_EXCEPTION, 0, 0);
        }
        Looper.loop();
    }

    public Handler getHandler() {

        try {
            // If the wait is interrupted, the exception is swallowed and null is returned.
            syncLatch.await();

            return handler;

        } catch(Exception e) {

        }
        return null;
    }

    public Libusb getLib() {
        return mUsb;
    }

    // Little-endian: low byte first
    private byte[] shortToByteArray(short s) {
        // Example: 0x1234 gives {0x34, 0x12}.
        return new byte[] { (byte)(s & 0x00FF),(byte)((s & 0xFF00)>>>8) };
    }

    // For UI
    private void UISendMsg(int what, int arg1, int arg2) {
        if (UIHandler != null) {
            Message msg = UIHandler.obtainMessage(what, arg1, arg2);
            UIHandler.sendMessage(msg);
        }
    }

    // Main thread commands
    public final int CMD_USB_OPEN               = 100;
    public final int CMD_TEST                   = 101;
    public final int CMD_QUIT                   = 102;
    public final int CMD_USB_AUDIO_START        = 103;
    public final int CMD_USB_AUDIO_STOP         = 104;

    // Main thread signals
    public final int SIG_CMD_USB_OPEN_OK        = 200;
    public final int SIG_CMD_TEST_OK            = 202;
    public final int SIG_CMD_QUIT_OK            = 203;
    public final int SIG_CMD_USB_AUDIO_START_OK = 204;
    public final int SIG_CMD_USB_AUDIO_STOP_OK  = 205;
    public final int SIG_CMD_FILE_WRITE         = 206;
    public final int SIG_CMD_EXCEPTION          = 207;
    public final int SIG_CMD_2                  = 210;

    // Errors
    public final int SIG_CMD_USB_OPEN_FAILED        = -100;
    public final int SIG_CMD_USB_AUDIO_START_FAILED = -101;
    public final int SIG_CMD_USB_AUDIO_STOP_FAILED  = -102;
}
