package com.ralsarix;

import android.content.Context;
import android.os.Looper;

import com.ralsarix.app.ActivitySaver;
import com.ralsarix.refactor.device.DeviceManager;
import com.ralsarix.refactor.device.protocol.LanManager;
import com.ralsarix.refactor.util.SettingsManager;
import com.ralsarix.refactor.util.UDPServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: a fresh app state with the LAN on this machine, and waiting for threads. */
public class TestSupport {

    /** Drops the app's singletons and points the LAN settings at 127.0.0.1 and the given port. */
    public static Context reset(int lanPort) throws Exception {
        for (Class<?> type : new Class<?>[]{DeviceManager.class, LanManager.class, UDPServer.class, ActivitySaver.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        SettingsManager.setLan(context, "127.0.0.1");
        SettingsManager.setLanPort(context, Integer.toString(lanPort));
        return context;
    }

    /** Runs the main looper and lets other threads work until the condition holds. */
    public static void runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
