/*
 * Checks the permission helper on a plain activity, and the privacy policy screen. The helper asks
 * for one permission per request, each under its own code. Each request is answered through
 * answer, which grants the permission in the shadow when accepted before passing the result on. A
 * listener counter shows when the helper has finished all its asks.
 */
package permissions.tools;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionToolsTest {

    private Activity host;
    private PermissionHelper helper;
    /**
     * Counts calls of onAfterApplyAllPermission; it must stay 0 until the last ask is answered.
     */
    private int listenerCalls;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new PermissionHelper(host);
        helper.setOnApplyPermissionListener(new PermissionHelper.OnApplyPermissionListener() {
            @Override
            public void onAfterApplyAllPermission() {
                listenerCalls++;
            }
        });
    }

    /** Checks the last request, then answers it as the system would. */
    private void answer(String permission, int requestCode, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        if (granted) {
            // Granted before the result arrives, so the application's permission state matches the
            // answer.
            shadowOf(host.getApplication()).grantPermissions(permission);
        }
        helper.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the button click runs before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void privacyPolicyShowsContentAndBackCloses() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        // Views and strings are found by name; an unknown name gives id 0, and findViewById would
        // then return null.
        TextView content = activity.findViewById(CPResourceUtil.getId(activity, "privacy_policy_contentTextView"));
        assertEquals(activity.getString(CPResourceUtil.getStringId(activity, "privacy_policy_content")), content.getText().toString());
        activity.findViewById(CPResourceUtil.getId(activity, "backBtn")).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helperAsksOneAtATimeInOrderThenCallsListener() {
        // Storage is already held and is skipped. Phone state goes out under 101, location under
        // 102 and camera under 103, and the listener fires once, only after camera.
        shadowOf(host.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        helper.applyPermissions();
        answer(READ_PHONE_STATE, 101, true);
        answer(ACCESS_FINE_LOCATION, 102, true);
        assertEquals(0, listenerCalls);
        answer(CAMERA, 103, true);
        assertEquals(1, listenerCalls);
    }

    @Test
    public void refusalWithRationaleAsksAgain() {
        // With a rationale allowed, a refusal brings a dialog that cannot be cancelled. Its
        // positive button asks again for phone state in a new request under 101; once that is
        // granted, storage follows under 100.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        helper.applyPermissions();
        answer(READ_PHONE_STATE, 101, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        ShadowActivity.PermissionsRequest refused = shadowOf(host).getLastRequestedPermission();
        click(dialog);
        assertNotSame(refused, shadowOf(host).getLastRequestedPermission());
        answer(READ_PHONE_STATE, 101, true);
        answer(WRITE_EXTERNAL_STORAGE, 100, true);
    }

    @Test
    public void refusalWithoutRationaleOpensSettingsAndContinuesAfter() {
        // No rationale is set, so after the refusal the positive button opens the app details
        // settings for a result.
        helper.applyPermissions();
        answer(READ_PHONE_STATE, 101, false);
        // Clears earlier started activities, so the settings intent is the one inspected.
        shadowOf(host).clearNextStartedActivities();
        click(ShadowAlertDialog.getLatestAlertDialog());
        ShadowActivity.IntentForResult settings = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.getPackageName(), settings.intent.getDataString());
        // Coming back from settings with RESULT_CANCELED, with nothing granted, still ends in a
        // single listener call.
        helper.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, new Intent());
        assertEquals(1, listenerCalls);
    }
}
