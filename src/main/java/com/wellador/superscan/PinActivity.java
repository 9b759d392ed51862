/*
 * Checks the typed code with PinManager. On success it sets the process-wide unlock flag, opens
 * MainActivity and closes itself. On first use, PinManager creates the default code, and a dialog
 * that cannot be cancelled shows it until the user acknowledges it. Three wrong codes in a row
 * disable the unlock button and the keyboard action for ten seconds.
 */
package com.wellador.superscan;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PinActivity extends AppCompatActivity {
    private EditText pin;
    private TextView message;
    private Button unlock;
    /**
     * Counts wrong tries since the last lockout. It is reset only when the delayed task fires, and
     * it starts again at 0 if the activity is recreated.
     */
    private int failures;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PinManager.ensureInitialized(this);
        setContentView(R.layout.activity_pin);
        pin = findViewById(R.id.pinCode);
        message = findViewById(R.id.pinMessage);
        unlock = findViewById(R.id.pinUnlock);
        unlock.setOnClickListener(v -> verify());
        // Any editor action, such as the keyboard's Done key, submits the PIN, unless the button
        // is disabled after wrong codes.
        pin.setOnEditorActionListener((v, actionId, event) -> {
            if (unlock.isEnabled()) verify();
            return true;
        });
        // The dialog appears until markInitialPinShown is recorded, so leaving without
        // acknowledging shows it again next time.
        if (PinManager.mustShowInitialPin(this)) showInitialCode();
    }

    private void showInitialCode() {
        new AlertDialog.Builder(this)
                .setTitle("Premier accès à SuperScan")
                .setMessage("Votre code local initial est :\n\n1234\n\nNotez ce code avant de continuer. Vous pourrez le modifier dans ⚙ > MODIFIER LE CODE LOCAL.")
                .setCancelable(false)
                .setPositiveButton("J'AI NOTÉ LE CODE", (d, i) -> {
                    PinManager.markInitialPinShown(this);
                    pin.requestFocus();
                })
                .show();
    }

    private void verify() {
        // The input is trimmed before checking, so surrounding spaces never cause a mismatch.
        if (PinManager.verify(this, pin.getText().toString().trim())) {
            PinManager.unlock();
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        failures++;
        pin.setText("");
        message.setText("Code incorrect" + (failures >= 3 ? ". Patientez quelques secondes." : "."));
        // For example, the third wrong code sets failures to 3, disables the button and the editor
        // action, and schedules a reset 10 000 ms later on the button's handler.
        if (failures >= 3) {
            unlock.setEnabled(false);
            unlock.postDelayed(() -> {
                failures = 0;
                unlock.setEnabled(true);
                message.setText("Saisissez votre code local");
            }, 10_000);
        }
    }

    @Override public void onBackPressed() {
        // Closes every activity in the task, so going back cannot reveal MainActivity behind the
        // lock screen.
        finishAffinity();
    }
}
