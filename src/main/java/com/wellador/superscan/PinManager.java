/*
 * Stores the local PIN as a salted PBKDF2 hash in private shared preferences. The unlock state is
 * kept in static fields, so it lasts only as long as the process. Activities report backgrounding
 * through appBackgrounded and call checkTimeout on resume. A gap of five minutes or more clears
 * the flag, after which isUnlocked sends them to the PIN screen. verify and mustShowInitialPin
 * first create the default code when no hash is stored, so both work on a fresh install.
 */
package com.wellador.superscan;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class PinManager {
    private static final String PREFS = "superscan_local_pin";
    private static final String HASH = "pin_hash";
    private static final String SALT = "pin_salt";
    private static final String INTRO = "initial_pin_shown";
    private static final String DEFAULT_PIN = "1234";
    /**
     * 5 × 60 × 1000 = 300 000 ms in the background before the app locks.
     */
    private static final long LOCK_AFTER_MS = 5L * 60L * 1000L;
    private static boolean unlocked;
    /**
     * 0 means the app is not currently counted as backgrounded.
     */
    private static long backgroundAt;

    private PinManager() {}

    static void ensureInitialized(Context context) {
        if (!prefs(context).contains(HASH)) savePin(context, DEFAULT_PIN);
    }

    static boolean mustShowInitialPin(Context context) {
        ensureInitialized(context);
        return !prefs(context).getBoolean(INTRO, false);
    }

    static void markInitialPinShown(Context context) {
        prefs(context).edit().putBoolean(INTRO, true).apply();
    }

    static boolean validFormat(String pin) {
        return pin != null && pin.matches("\\d{4,8}");
    }

    static boolean isUnlocked() {
        return unlocked;
    }

    static void lock() {
        unlocked = false;
    }

    static void unlock() {
        unlocked = true;
        backgroundAt = 0L;
    }

    static void appBackgrounded() {
        backgroundAt = System.currentTimeMillis();
    }

    static void checkTimeout() {
        // For example, backgrounded at time t, a resume at t + 299 999 stays unlocked, while one
        // at t + 300 000 locks. Zeroing afterwards keeps a later resume without a new onStop from
        // measuring from the old timestamp.
        if (backgroundAt > 0L && System.currentTimeMillis() - backgroundAt >= LOCK_AFTER_MS) lock();
        backgroundAt = 0L;
    }

    static boolean verify(Context context, String pin) {
        ensureInitialized(context);
        try {
            SharedPreferences prefs = prefs(context);
            // Salt and hash are stored as NO_WRAP Base64. A decoding or derivation error is caught
            // and counts as a wrong code.
            byte[] salt = Base64.decode(prefs.getString(SALT, ""), Base64.NO_WRAP);
            byte[] expected = Base64.decode(prefs.getString(HASH, ""), Base64.NO_WRAP);
            byte[] actual = derive(pin, salt);
            // Every byte is XORed into difference, so the loop always runs the full length no
            // matter where a mismatch occurs.
            if (expected.length != actual.length) return false;
            int difference = 0;
            for (int i = 0; i < expected.length; i++) difference |= expected[i] ^ actual[i];
            return difference == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    static void savePin(Context context, String pin) {
        try {
            // A fresh 16-byte salt on each save means the same PIN produces a different stored
            // hash each time.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            byte[] hash = derive(pin, salt);
            prefs(context).edit()
                    .putString(SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString(HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
                    .apply();
        } catch (Exception e) {
            throw new IllegalStateException("Impossible d'enregistrer le code local", e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static byte[] derive(String pin, byte[] salt) throws Exception {
        // The salt, the 60 000 iterations, the 256-bit length and the algorithm must match the
        // values used when the hash was saved. Changing any of them makes existing codes fail
        // verify. clearPassword wipes the spec's copy of the characters even if derivation throws.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 60_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }
}
