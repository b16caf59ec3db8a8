/*
 * Test helpers that clear the app's singletons between runs, point the LAN settings at this
 * machine, fake a connected Wi-Fi network, pump the main looper while other threads work, and read
 * private fields by reflection. reset comes first, because the cleared singletons are rebuilt from
 * the settings it writes.
 */
package com.ralsarix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ralsarix.app.ActivitySaver;
import com.ralsarix.refactor.device.DeviceManager;
import com.ralsarix.refactor.device.protocol.LanManager;
import com.ralsarix.refactor.util.SettingsManager;
import com.ralsarix.refactor.util.UDPServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: a fresh app state with the LAN on this machine, and waiting for threads. */
public class TestSupport {

    /** Drops the app's singletons and points the LAN settings at 127.0.0.1 and the given port. */
    public static Context reset(int lanPort) throws Exception {
        // Every field whose declared type is the class itself is set to null with no target
        // object, the way a static singleton field is cleared, so the next getInstance builds a
        // fresh object.
        for (Class<?> type : new Class<?>[]{DeviceManager.class, LanManager.class, UDPServer.class, ActivitySaver.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        // These settings are read when the singletons are next created, so reset must run before
        // the app starts.
        SettingsManager.setLan(context, "127.0.0.1");
        SettingsManager.setLanPort(context, Integer.toString(lanPort));
        return context;
    }

    /** Wi-Fi is the active network, with 127.0.0.1 as this device's address and gateway. */
    public static void useWifi(Context context) throws Exception {
        // The active network is reported as connected Wi-Fi, so Connectivity.isConnectedWifi
        // returns true.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("TestNet");
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** Runs the main looper and lets other threads work until the condition holds. */
    public static void runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before each pause, so it may return at once. Each round sleeps
        // 20 ms for other threads, then runs main-looper tasks due within 20 ms, such as
        // LanManager's posted replies.
        while (!condition.getAsBoolean()) {
            // Fails the test once timeoutMs has passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        // Walks from the object's class up through its superclasses; the first class that declares
        // the name wins, so a subclass field hides one of the same name above it.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // The cast is unchecked: a wrong T only fails with ClassCastException where the
                // caller uses the value.
                return (T) field.get(target);
            } catch (ReflectiveOperationException e) {
                // look in the superclass
            }
        }
        // Reached when no class in the chain declares the field.
        throw new IllegalArgumentException(name);
    }
}
