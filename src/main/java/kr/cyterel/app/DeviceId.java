/*
 * Gives each install one random UUID: ensure reads device_id from the private "app" preferences
 * and only creates and stores one when it is absent, so every later call returns the same value.
 */
package kr.cyterel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This install's id, kept in the app's preferences, where MainActivity also keeps its permission
 * flags.
 */
final class DeviceId {
    private DeviceId() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    static String ensure(Context context) {
        SharedPreferences p = prefs(context);
        String id = p.getString("device_id", null);
        if (id == null) { id = UUID.randomUUID().toString(); p.edit().putString("device_id", id).apply(); }
        return id;
    }
}
