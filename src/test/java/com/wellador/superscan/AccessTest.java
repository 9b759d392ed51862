/*
 * Robolectric tests for the gate in front of the document list: the local PIN screen with its
 * one-time initial-code dialog, the lockout after wrong codes, relocking after time in the
 * background, changing the PIN, and the licence checks that decide between the list and the
 * activation screen. Screens drives the UI, Start launches activities and follows the intents they
 * start, and PinManager and LicenseManager are reached through static calls. PinManager's lock
 * state lives outside any one activity, so a test that needs a locked start calls
 * PinManager.lock() before launching.
 */
package com.wellador.superscan;

import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellador.superscan.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    @Test public void startShowsPinScreenAndInitialCodeOnce() {
        // The lock state is static, so it is reset before launching; otherwise launch could skip
        // the PIN screen.
        PinManager.lock();
        Activity screen = Start.launch().get();
        assertTrue(screen instanceof PinActivity);
        assertTrue(screen.findViewById(R.id.pinCode) instanceof EditText);
        assertTrue(screen.findViewById(R.id.pinMessage) instanceof TextView);
        assertTrue(screen.findViewById(R.id.pinUnlock) instanceof Button);
        AlertDialog dialog = Screens.dialog();
        assertTrue(dialog.isShowing());
        // A dialog that can't be cancelled can only be dismissed with its button, so the initial
        // code can't be skipped with back or an outside tap.
        assertFalse(shadowOf(dialog).isCancelable());
        // The code must sit on its own line of the message, with a newline before and after it.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("\n1234\n"));
        Screens.click("J'AI NOTÉ LE CODE");
        // Confirming the dialog records that the initial code was shown; mustShowInitialPin reads
        // that record.
        assertFalse(PinManager.mustShowInitialPin(screen));
        PinManager.lock();
        Start.launch();
        // assertSame proves that no new dialog opened on the second launch: the latest dialog is
        // still the first one.
        assertSame(dialog, Screens.dialog());
    }

    @Test public void rightCodeOpensDocumentList() {
        // Sets an active licence; the second flag blocks it, as
        // blockedLicenceSendsTheUserBackToActivation shows.
        Screens.licence(true, false);
        assertTrue(Screens.unlockWith("1234").get() instanceof MainActivity);
        assertTrue(PinManager.isUnlocked());
    }

    /**
     * No licence is set here, but the wrong codes never get past the PIN screen, so the licence is
     * never checked.
     */
    @Test public void wrongCodesAreRefusedAndTheThirdDisablesUnlockForTenSeconds() {
        Activity pin = Screens.unlockWith("0000").get();
        TextView message = pin.findViewById(R.id.pinMessage);
        Button unlock = pin.findViewById(R.id.pinUnlock);
        assertEquals("Code incorrect.", message.getText().toString());
        // A refused code also clears the field, so the next attempt starts empty.
        assertEquals("", ((EditText) pin.findViewById(R.id.pinCode)).getText().toString());
        Screens.enter(pin, "1111");
        // After two wrong codes the button is still enabled; the third wrong code in a row
        // disables it.
        assertTrue(unlock.isEnabled());
        Screens.enter(pin, "2222");
        assertFalse(unlock.isEnabled());
        assertFalse(PinManager.isUnlocked());
        EditText code = pin.findViewById(R.id.pinCode);
        code.setText("1234");
        // The keyboard's Done action takes the same path as the button, so it is refused during
        // the lockout as well.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse("the keyboard's Done key waits too", PinManager.isUnlocked());
        // 9 of the 10 seconds pass and the button stays disabled; the last second re-enables it
        // and restores the prompt text.
        ShadowLooper.idleMainLooper(9, SECONDS);
        assertFalse(unlock.isEnabled());
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertTrue(unlock.isEnabled());
        assertEquals("Saisissez votre code local", message.getText().toString());
        // Back finishes the PIN screen, yet a Done action on the field still held by the test
        // unlocks, since the lockout is over.
        pin.onBackPressed();
        assertTrue(pin.isFinishing());
        code.setText("1234");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(PinManager.isUnlocked());
    }

    /**
     * The two background periods are timed separately: 4 minutes doesn't relock, and the later 5
     * minutes is measured from the second stop, not added to the first.
     */
    @Test public void listRelocksAfterFiveMinutesInBackgroundNotBefore() {
        Screens.licence(true, false);
        ActivityController<? extends Activity> list = Screens.unlockWith("1234");
        list.pause().stop();
        ShadowLooper.idleMainLooper(4, MINUTES);
        list.restart().start().resume();
        assertTrue(PinManager.isUnlocked());
        assertFalse(list.get().isFinishing());
        list.pause().stop();
        ShadowLooper.idleMainLooper(5, MINUTES);
        list.restart().start().resume();
        assertFalse(PinManager.isUnlocked());
        // On relock the list finishes itself and starts another activity; following that intent
        // lands on the PIN screen.
        assertTrue(list.get().isFinishing());
        assertTrue(Start.follow(shadowOf(list.get()).getNextStartedActivity()).get() instanceof PinActivity);
    }

    /**
     * Fields are found by their hint text, and the checks run in order: current code first, then
     * the 4 to 8 digit format, then the confirmation.
     */
    @Test public void changePinChecksEachFieldThenOnlyTheNewCodeUnlocks() {
        MainActivity list = Screens.documentList();
        list.findViewById(R.id.settings).performClick();
        Screens.click("MODIFIER LE CODE LOCAL");
        AlertDialog dialog = Screens.dialog();
        EditText current = (EditText) Screens.withText(dialog.getWindow().getDecorView(), "Code actuel");
        EditText next = (EditText) Screens.withText(dialog.getWindow().getDecorView(), "Nouveau code (4 à 8 chiffres)");
        EditText confirm = (EditText) Screens.withText(dialog.getWindow().getDecorView(), "Confirmer le nouveau code");
        current.setText("9999");
        next.setText("5678");
        confirm.setText("5678");
        Screens.click("ENREGISTRER");
        assertEquals("Code actuel incorrect", current.getError().toString());
        current.setText("1234");
        // Only the new code changes here, and the confirmation still says 5678, so the first
        // failing check is the format.
        next.setText("567");
        Screens.click("ENREGISTRER");
        assertEquals("Saisissez 4 à 8 chiffres", next.getError().toString());
        next.setText("5678");
        confirm.setText("5679");
        Screens.click("ENREGISTRER");
        assertEquals("Les codes ne correspondent pas", confirm.getError().toString());
        // While any field has an error the dialog stays open, and nothing is saved.
        assertTrue(dialog.isShowing());
        confirm.setText("5678");
        Screens.click("ENREGISTRER");
        assertFalse(dialog.isShowing());
        assertEquals("Code local modifié", ShadowToast.getTextOfLatestToast());
        // After the change the old code leaves the user on the PIN screen and only the new code
        // reaches the list.
        assertTrue(Screens.unlockWith("1234").get() instanceof PinActivity);
        assertTrue(Screens.unlockWith("5678").get() instanceof MainActivity);
    }

    @Test public void withoutAccessTheActivationScreenAsksTheServerAndShowsItsRefusal() {
        // With no licence, the right PIN leads to activation instead of the list.
        Activity screen = Screens.unlockWith("1234").get();
        assertTrue(screen instanceof ActivationActivity);
        String device = LicenseManager.deviceId(screen);
        assertTrue(device.startsWith("SS-"));
        assertEquals("Device ID : " + device, ((TextView) screen.findViewById(R.id.activationDevice)).getText().toString());
        TextView status = screen.findViewById(R.id.activationStatus);
        // The licence check answers asynchronously, so the test waits for the refusal to appear in
        // the status text.
        Screens.await(() -> status.getText().toString().startsWith("Licence refusée"));

        EditText serial = screen.findViewById(R.id.activationSerial);
        // An empty serial is refused on the spot, with an error on the field and no server call.
        screen.findViewById(R.id.activationActivate).performClick();
        assertEquals("Saisissez le numéro de série reçu", serial.getError().toString());
        serial.setText("SN-0001");
        screen.findViewById(R.id.activationActivate).performClick();
        Screens.await(() -> status.getText().toString().startsWith("Numéro de série refusé"));
        // A serial the server refuses is not saved.
        assertEquals("", LicenseManager.savedSerial(screen));

        screen.findViewById(R.id.activationRetry).performClick();
        // Retry shows the checking text at once, before the server answers.
        assertEquals("Vérification de la licence…", status.getText().toString());
        Screens.await(() -> status.getText().toString().startsWith("Licence refusée"));
        assertFalse(LicenseManager.hasCurrentAccess(screen));

        // The contact button opens a view intent whose link carries both the device ID and the
        // install date.
        screen.findViewById(R.id.activationWhatsapp).performClick();
        Intent whatsapp = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        String link = whatsapp.getData().toString();
        assertTrue(link.startsWith("https://wa.me/"));
        assertTrue(link.contains(device));
        assertTrue(link.contains(LicenseManager.installDate(screen)));
    }

    @Test public void blockedLicenceSendsTheUserBackToActivation() {
        Screens.licence(true, true);
        assertTrue(Screens.unlockWith("1234").get() instanceof ActivationActivity);
    }

    /**
     * Reads and writes the licence preferences directly to show what access depends on: no entries
     * means no access, active grants it, and blocked overrides active.
     */
    @Test public void accessNeedsAnUnblockedActiveLicenceOrATrialNotYetExpired() {
        Context context = Screens.context();
        SharedPreferences prefs = context.getSharedPreferences("superscan_licence", Context.MODE_PRIVATE);
        assertFalse(LicenseManager.hasCurrentAccess(context));
        prefs.edit().putBoolean("active", true).commit();
        assertTrue(LicenseManager.hasCurrentAccess(context));
        prefs.edit().putBoolean("blocked", true).commit();
        assertFalse(LicenseManager.hasCurrentAccess(context));
        long server = 1_800_000_000_000L;
        // The trial is stored as server times plus the elapsed-realtime reading taken at the
        // check, so the current server time can be estimated from elapsed time since that check.
        prefs.edit().clear().putLong("trial_expiry_server_ms", server + DAYS.toMillis(1))
                .putLong("checked_server_ms", server).putLong("checked_elapsed_ms", SystemClock.elapsedRealtime()).commit();
        assertTrue(LicenseManager.hasCurrentAccess(context));
        // After one day, the estimate is the last checked server time plus one day, which equals
        // the stored expiry; that already counts as expired.
        ShadowLooper.idleMainLooper(1, DAYS);
        assertFalse(LicenseManager.hasCurrentAccess(context));
    }

    @Test public void pinRules() {
        Context context = Screens.context();
        assertTrue(PinManager.verify(context, "1234"));
        assertFalse(PinManager.verify(context, "12345"));
        // A stored hash that can't be read makes verify return false instead of throwing, even for
        // the right code.
        context.getSharedPreferences("superscan_local_pin", Context.MODE_PRIVATE).edit().putString("pin_hash", "%%").commit();
        assertFalse(PinManager.verify(context, "1234"));

        assertTrue(PinManager.validFormat("1234") && PinManager.validFormat("12345678"));
        assertFalse(PinManager.validFormat("123") || PinManager.validFormat("123456789")
                || PinManager.validFormat("12a4") || PinManager.validFormat(null));

        PinManager.unlock();
        // appBackgrounded starts a background period and checkTimeout ends it, relocking if 300
        // 000 ms or more have passed.
        PinManager.appBackgrounded();
        // 299 999 ms is one millisecond short of the limit, so the check keeps the app unlocked.
        ShadowLooper.idleMainLooper(299_999, MILLISECONDS);
        PinManager.checkTimeout();
        assertTrue(PinManager.isUnlocked());
        // That check used up the background period, so further time with no new appBackgrounded
        // doesn't relock.
        ShadowLooper.idleMainLooper(10, MINUTES);
        PinManager.checkTimeout();
        assertTrue("each background period counts once", PinManager.isUnlocked());
        PinManager.appBackgrounded();
        // Exactly 300 000 ms reaches the limit, so the limit itself relocks.
        ShadowLooper.idleMainLooper(300_000, MILLISECONDS);
        PinManager.checkTimeout();
        assertFalse(PinManager.isUnlocked());
    }
}
