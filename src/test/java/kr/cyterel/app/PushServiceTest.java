/*
 * Sends one push through a freshly created PushService and checks both outcomes: a resumed
 * MainActivity gets it as a page event, and a paused one leaves a system notification whose tap
 * intent opens the path.
 */
package kr.cyterel.app;

import static kr.cyterel.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private static void push() {
        RemoteMessage message = new RemoteMessage.Builder("app").addData("title", "New").addData("body", "Hello").addData("path", "/m/1").build();
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(message);
        // Drains anything the service posted to the main looper, so the note has reached the page
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void noteGoesToPageWhileInFront() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        push();
        // The note arrives as a pm-native-note CustomEvent whose JSON detail carries the path as
        // href, with its slashes escaped as \/.
        assertEquals("window.dispatchEvent(new CustomEvent('pm-native-note',{detail:{\"title\":\"New\",\"body\":\"Hello\",\"href\":\"\\/m\\/1\"}}))",
            page(a).getLastEvaluatedJavascript());
    }

    @Test public void notificationOpensPathOtherwise() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().pause();
        push();
        NotificationManager nm = c.get().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("/m/1", tap.getStringExtra("path"));
        // Launching the saved tap intent loads WEB plus the path.
        assertEquals(WEB + "/m/1", page(Robolectric.buildActivity(MainActivity.class, tap).setup().get()).getLastLoadedUrl());
    }
}
