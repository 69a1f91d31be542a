/*
 * Starts the app from its real launch intent and follows at most one hop to the activity it starts
 * next. Log entries from before the test are printed first, then ShadowLog.stream echoes new ones
 * as they occur. The screen printed is the showing dialog if there is one, else the last
 * activity's window, walked depth first for text.
 */
package com.torteno.erzhanjuji;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a phone's launcher does, under Robolectric, and prints its log and what the
 * screen then shows: mvn -q test -Dtest=Launch (add -Dgranted=true to start with both permissions
 * granted). Plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;
        // The installed package carries its signing certificate, as on a device.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082019a30820103a0030201020204")};
        // Boolean.getBoolean reads the JVM system property granted and is true only when it equals
        // true, ignoring case.
        if (Boolean.getBoolean("granted")) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        }

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only this one move is followed; an activity started by the second screen is not opened.
        if (next != null) {
            System.out.println("== moved to " + next.getComponent().getClassName());
            activity = start(next);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Marks a finished activity, so a launcher that closed itself is visible in the output.
        System.out.println("== on screen" + (activity.isFinishing() ? " (" + activity.getLocalClassName() + " finished)" : ""));
        print(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The class is resolved from the intent's component name, so any activity can be started.
        // setup runs create, start and resume, and idle runs posted work such as SDK events.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    private static void print(View view) {
        // Buttons and other TextView subclasses print their text too; leaf views of other kinds
        // print nothing.
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
