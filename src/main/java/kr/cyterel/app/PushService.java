/*
 * Routes each push by whether MainActivity is in front. It reads the activity's static current and
 * resumed fields, which the activity has to keep up to date. A resumed activity gets the note on
 * its page, on the UI thread. Otherwise, or when the page declines the note, a system notification
 * is posted, and tapping it opens MainActivity with the path as an extra.
 */
package kr.cyterel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives pushed messages (title, body and path in the data). While MainActivity is in front the
 * page shows the note; otherwise a system notification opens MainActivity at the path.
 */
public class PushService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String title = data.get("title"), body = data.get("body"), path = data.get("path");
        MainActivity activity = MainActivity.current == null ? null : MainActivity.current.get();
        if (!MainActivity.resumed || activity == null) { notify(title, body, path); return; }
        // showLiveNote touches the page, so it runs on the UI thread; a false return still ends in
        // a system notification.
        activity.runOnUiThread(() -> { if (!activity.showLiveNote(title, body, path)) notify(title, body, path); });
    }

    private void notify(String title, String body, String path) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel("push", "알림", NotificationManager.IMPORTANCE_HIGH));
        // The millisecond clock cut to int is both the notification id and the PendingIntent
        // request code, so each notification keeps its own path extra rather than
        // FLAG_UPDATE_CURRENT overwriting an earlier one's; two pushes in the same millisecond
        // share an id and the second replaces the first.
        int id = (int) System.currentTimeMillis();
        Intent open = new Intent(this, MainActivity.class).putExtra("path", path)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(id, new NotificationCompat.Builder(this, "push")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title).setContentText(body)
            .setContentIntent(tap).setAutoCancel(true).build());
    }
}
