/*
 * The app's start, as its host gives it: Robolectric launches the manifest's launcher activity,
 * with the host-side stand-ins up, and this prints what the screen then shows.
 *   mvn -q test -Dtest=Start
 * launch() and follow() are also how the tests start the app and go from screen to screen.
 */
package com.wellador.superscan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Activity screen = launch().get();
        System.out.println("== " + screen.getClass().getSimpleName() + " — " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "   ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialogue");
            print(dialog.getWindow().getDecorView(), "   ");
        }
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public static ActivityController<? extends Activity> launch() {
        HostStandIns.start();
        Context context = RuntimeEnvironment.getApplication();
        return follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * Brings the activity of the intent up and, while an activity finishes on its way up after
     * starting another, goes on to that one, as Android does. Returns the activity left on screen.
     */
    public static ActivityController<? extends Activity> follow(Intent intent) {
        while (true) {
            ActivityController<? extends Activity> controller;
            try {
                controller = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Activity activity = controller.create().get();
            if (!activity.isFinishing()) controller.start().postCreate(null).resume().visible();
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (!activity.isFinishing() || next == null) return controller;
            intent = next;
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println(indent + "[" + (field.length() > 0 ? field.getText() : field.getHint()) + "]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", "\n" + indent));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
