/*
 * Checks the licence on launch, then lets the user continue a demo, activate with a serial number
 * or request a licence by message. check() and activate() hand their work to LicenseManager and
 * get a result in a callback that first clears the busy state. An active licence from either path
 * leads to openApp().
 */
package com.wellador.superscan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** Pantalla de activación/prueba de SuperScan. */
public class ActivationActivity extends AppCompatActivity {
    private TextView device;
    private TextView status;
    private EditText serial;
    private Button enter, activate, whatsapp, retry;
    private ProgressBar progress;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_activation);
        device=(TextView)findViewById(R.id.activationDevice);
        status=(TextView)findViewById(R.id.activationStatus);
        serial=(EditText)findViewById(R.id.activationSerial);
        enter=(Button)findViewById(R.id.activationEnter);
        activate=(Button)findViewById(R.id.activationActivate);
        whatsapp=(Button)findViewById(R.id.activationWhatsapp);
        retry=(Button)findViewById(R.id.activationRetry);
        progress=(ProgressBar)findViewById(R.id.activationProgress);
        device.setText("Device ID : "+LicenseManager.deviceId(this));
        enter.setOnClickListener(v->openApp());
        activate.setOnClickListener(v->activate());
        retry.setOnClickListener(v->check());
        whatsapp.setOnClickListener(v->requestWhatsApp());
        check();
    }

    /**
     * Disables only the two buttons that start a LicenseManager request, so a second request can't
     * begin while one is pending.
     */
    private void busy(boolean on){
        progress.setVisibility(on?View.VISIBLE:View.GONE);
        activate.setEnabled(!on); retry.setEnabled(!on);
    }

    private void check(){
        busy(true); status.setText("Vérification de la licence…");
        LicenseManager.refresh(this,r->{ busy(false); render(r); });
    }

    private void render(LicenseManager.Result r){
        // Order matters: blocked wins even over an active result, and an active licence leaves
        // this screen at once.
        if(r.blocked){ status.setText("Cette licence est bloquée. Contactez le service d’activation."); enter.setVisibility(View.GONE); return; }
        if(r.active){ status.setText("Licence activée"); openApp(); return; }
        if(r.access){ status.setText("Version démo : "+r.daysLeft+" jour(s) restant(s)"); enter.setVisibility(View.VISIBLE); enter.setText("CONTINUER LA DÉMO"); return; }
        enter.setVisibility(View.GONE);
        // When the result is expired, a fixed trial-expired text replaces the result's own
        // message.
        status.setText(r.expired?"La période d’essai de 30 jours est expirée. Activez SuperScan pour continuer.":r.message);
    }

    private void activate(){
        String n=serial.getText().toString().trim();
        if(n.isEmpty()){ serial.setError("Saisissez le numéro de série reçu"); return; }
        busy(true);
        // Opens the app only when success and active are both true; otherwise shows the result's
        // message, or a default text when that message is empty.
        LicenseManager.activate(this,n,r->{ busy(false); if(r.success&&r.active){ Toast.makeText(this,"Activation réussie",Toast.LENGTH_LONG).show(); openApp(); } else status.setText(r.message.isEmpty()?"Numéro de série incorrect":r.message); });
    }

    /**
     * finish() keeps back navigation from returning to this screen.
     */
    private void openApp(){ startActivity(new Intent(this,PinManager.isUnlocked()?MainActivity.class:PinActivity.class)); finish(); }

    private void requestWhatsApp(){
        // %0A is an already-encoded line break; Uri.encode keeps the device ID and date from
        // breaking the query string.
        String text="Bonjour, je demande une licence SuperScan.%0ADevice ID : "+Uri.encode(LicenseManager.deviceId(this))+"%0ADate installation : "+Uri.encode(LicenseManager.installDate(this));
        Uri u=Uri.parse("https://wa.me/15550100000?text="+text);
        // Any failure to start the intent, such as no app for the link, shows a toast instead of
        // crashing.
        try{ startActivity(new Intent(Intent.ACTION_VIEW,u)); }catch(Exception e){ Toast.makeText(this,"WhatsApp indisponible",Toast.LENGTH_LONG).show(); }
    }
}
