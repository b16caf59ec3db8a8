package com.ralsarix.app;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ralsarix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void showsVersionThenOpensMeasuringScreen() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();

        String copyright = ((TextView) activity.findViewById(R.id.copyright)).getText().toString();
        assertTrue(copyright, copyright.contains("2.13"));

        // 1900 ms falls short of the delay, so nothing has started and the activity is not
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Another 100 ms makes 2000 ms in all, and the start must have fired by then. The delay is
        // therefore over 1900 ms and at most 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMainNew.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWithinTheDelayCancelsTheStartAndReturningPostsItOnce() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Stopping at 1000 ms is halfway through the delay. A further 2000 ms passes the first
        // deadline, so a null start shows the pending start was dropped.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ActivityMainNew.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // A second read returns null, so coming back posted exactly one start.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
