/*
 * Gates app use on a licence or trial, based on the reply of a licence server. The server is
 * reached by form-encoded POST and its verdict is cached in private shared preferences. refresh
 * and activate run the request on a new thread and hand the Result back on the main thread. post
 * parses the JSON reply and stores the active, blocked and trial-expiry values that
 * hasCurrentAccess later reads without any network. When a request fails, post builds its Result
 * from those cached values instead.
 */
package com.wellador.superscan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class LicenseManager {
    private static final String PREFS = "superscan_licence";
    private static final long DAY = 24L * 60L * 60L * 1000L;

    public interface Callback { void done(Result result); }
    /**
     * Holds one server verdict; access is the overall permission, true for an active licence or a
     * running trial, and the string fields start empty so callers need no null checks.
     */
    public static final class Result {
        public boolean success;
        public boolean active;
        public boolean blocked;
        public boolean expired;
        public boolean access;
        public int daysLeft;
        public String message = "";
        public String serial = "";
        public String installDate = "";
    }

    private LicenseManager() {}

    public static String deviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.trim().isEmpty()) androidId = "UNKNOWN";
        // Upper-cases, then drops every non-alphanumeric character, so "a1b2-c3" becomes
        // "SS-A1B2C3"; a null or blank id yields "SS-UNKNOWN".
        return "SS-" + androidId.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
    }

    public static String installDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String date = prefs.getString("install_date", "");
        // The first call stores today's local date and later calls return that stored value
        // unchanged.
        if (date.isEmpty()) {
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            prefs.edit().putString("install_date", date).apply();
        }
        return date;
    }

    public static String savedSerial(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("serial", "");
    }

    public static boolean hasCurrentAccess(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A stored block overrides a stored active flag, which in turn skips the trial check.
        if (prefs.getBoolean("blocked", false)) return false;
        if (prefs.getBoolean("active", false)) return true;
        long expiry = prefs.getLong("trial_expiry_server_ms", 0L);
        long checkedServer = prefs.getLong("checked_server_ms", 0L);
        long checkedElapsed = prefs.getLong("checked_elapsed_ms", 0L);
        // Trial access needs all three stored values to be positive. For example, checked server
        // 1000000, checked elapsed 500 and elapsed now 3500 give an estimate of 1003000, which
        // must stay below expiry; the clamp keeps the gap at zero if elapsedRealtime is below the
        // stored value.
        if (expiry <= 0L || checkedServer <= 0L || checkedElapsed <= 0L) return false;
        // Estimate current server time from the last check plus the monotonic time elapsed since.
        return checkedServer + Math.max(0L, SystemClock.elapsedRealtime() - checkedElapsed) < expiry;
    }

    public static void refresh(Context context, Callback callback) {
        new Thread(() -> {
            String serial = savedSerial(context);
            Result result;
            // A saved serial is rechecked; otherwise the device is registered with its install
            // details.
            if (!serial.isEmpty()) {
                result = post(context, "check_license.php", map("device_id", deviceId(context), "serial", serial));
            } else {
                result = post(context, "register_device.php", map(
                    "device_id", deviceId(context),
                    "date_install", installDate(context),
                    "device_model", Build.MANUFACTURER + " " + Build.MODEL,
                    "android_version", Build.VERSION.RELEASE,
                    "app_version", "1.3.0-drive-licence-pin"
                ));
                result.active = false;
                // post has already stored the server's active flag, so both the result and the
                // preferences are forced back to inactive on the registration path.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("active", false).apply();
                // A blocked or expired reply removes trial access even when the server reported it
                // as active.
                result.access = !result.blocked && !result.expired && result.access;
            }
            // Delivers on the main looper so the callback may update UI directly.
            new Handler(Looper.getMainLooper()).post(() -> callback.done(result));
        }).start();
    }

    public static void activate(Context context, String serial, Callback callback) {
        new Thread(() -> {
            Result result = post(context, "check_license.php", map("device_id", deviceId(context), "serial", serial));
            // The serial is saved trimmed and upper-cased only on a successful active reply; the
            // request itself sent it as typed.
            if (result.success && result.active) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("serial", serial.trim().toUpperCase(Locale.US)).apply();
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.done(result));
        }).start();
    }

    private static Map<String, String> map(String... values) {
        Map<String, String> result = new LinkedHashMap<>();
        // Pairs consecutive arguments as key and value, keeping insertion order for the request
        // body; an odd trailing argument is dropped.
        for (int i = 0; i + 1 < values.length; i += 2) result.put(values[i], values[i + 1]);
        return result;
    }

    private static Result post(Context context, String file, Map<String, String> params) {
        Result result = new Result();
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Pairs are URL-encoded and joined with '&', e.g. a=1&b=x%20y.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            URL url = new URL(BuildConfig.LICENSE_BASE_URL + file);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Non-2xx replies are read from the error stream so a server JSON message still
            // parses; read turns a missing stream into "{}", so every field takes its default.
            String response = read(connection.getResponseCode() >= 200 && connection.getResponseCode() < 300
                ? connection.getInputStream()
                : connection.getErrorStream());
            JSONObject json = new JSONObject(response);
            result.success = json.optBoolean("success", false);
            result.active = json.optBoolean("active", false);
            result.blocked = json.optBoolean("blocked", false);
            // Either the trial_expired flag or a status of "expired" marks the trial as ended.
            result.expired = json.optBoolean("trial_expired", false) || "expired".equals(json.optString("status"));
            result.daysLeft = json.optInt("trial_days_left", 0);
            result.message = json.optString("message", "");
            result.serial = json.optString("serial", "");
            result.installDate = json.optString("date_install", installDate(context));
            result.access = result.active || json.optBoolean("trial_active", false);
            // Without server_time_ms the device clock is used as the reference time for
            // hasCurrentAccess.
            long serverTime = json.optLong("server_time_ms", System.currentTimeMillis());
            long trialExpiry = json.optLong("trial_expires_ms", 0L);
            SharedPreferences.Editor edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("active", result.active)
                .putBoolean("blocked", result.blocked)
                .putLong("checked_server_ms", serverTime)
                .putLong("checked_elapsed_ms", SystemClock.elapsedRealtime());
            // Only a positive expiry overwrites the stored one, so a reply lacking it keeps the
            // earlier trial expiry.
            if (trialExpiry > 0L) edit.putLong("trial_expiry_server_ms", trialExpiry);
            edit.apply();
            return result;
        } catch (Exception ignored) {
            result.message = "Connexion au serveur impossible";
            // Access and active fall back to the last cached verdict, so a trial can keep running
            // offline until its estimated expiry.
            result.access = hasCurrentAccess(context);
            result.active = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("active", false);
            return result;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream input) throws IOException {
        if (input == null) return "{}";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
            return text.toString();
        }
    }
}
