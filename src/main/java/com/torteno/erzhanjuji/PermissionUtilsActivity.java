/*
 * Acts as a launch gate that shows a consent dialog and asks for storage and phone-state
 * permissions before starting ErPaoShouActivity. onCreate picks the path: on API 22 and below it
 * goes straight on, otherwise showTips checks the two permissions through isNeedShowTips, which
 * also fills the shared static list. Agreeing in TipsDialog leads to checkAndRequestPermissions,
 * which requests only the missing ones, and onRequestPermissionsResult then either continues to
 * the game or opens the app's system settings page. The paths that leave this screen call finish,
 * so it does not stay in the back stack.
 */
package com.torteno.erzhanjuji;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import permissions.tools.CPResourceUtil;
import permissions.tools.ITipsResultCallback;
import permissions.tools.PermissionUtil;
import permissions.tools.TipsDialog;

public class PermissionUtilsActivity extends Activity {

    /**
     * Filled by isNeedShowTips with the two permission names; checkAndRequestPermissions and
     * onRequestPermissionsResult read it, so isNeedShowTips must have run before them.
     */
    public static List<String> mPermissionList;

    /**
     * Must match the code checked in onRequestPermissionsResult; results with other codes fall to
     * the default branch and are ignored.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 100;
    private static final String TAG = "Android__PermissionUtilsActivity__";

    public static final String permissionName_1 = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String permissionName_2 = "android.permission.READ_PHONE_STATE";

    /**
     * Collects only the permissions still missing at request time, so the system prompt asks for
     * nothing already granted.
     */
    private List<String> mNeedRequestPMSList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 避免从桌面图标再次启动时重建
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                // A second launch from the home-screen icon arrives as MAIN with the LAUNCHER
                // category on a task that already has a root; finishing here drops the duplicate
                // instead of rerunning the flow.
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    Log.d(TAG, "To avoid restarting");
                    finish();
                    return;
                }
            }
        }

        // A layout lookup failure is only logged, and the permission flow below still runs.
        try {
            setContentView(CPResourceUtil.getLayoutId(this,"logo"));
        } catch (Exception e) {
            Log.d(TAG, "setContentView--- e = " + e);
        }

        Log.d(TAG, "onCreate--- Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        // Runtime permission prompts exist only above API 22 (Lollipop MR1); older versions grant
        // permissions at install, so they skip the dialog.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            showTips();
        } else {
            jumpToMainActivity();
        }

    }

    private void showTips() {

        Log.d(TAG, "showTips");

        if (isNeedShowTips()) {

            TipsDialog.showDialog(this, new ITipsResultCallback() {

                @Override
                public void onResult(boolean isAgreed) {

                    Log.d(TAG, "showTips--- isAgreed = " + isAgreed);

                    if (isAgreed) {
                        checkAndRequestPermissions();
                    } else {
                        finish();
                    }

                }

            });

        } else {
            jumpToMainActivity();
        }

    }

    /**
     * Rebuilds the shared list on each call and returns true when either permission is missing;
     * e.g. storage granted but phone state denied gives true, so the dialog shows.
     */
    public boolean isNeedShowTips() {

        Log.d(TAG, "isNeedShowTips");

        boolean isShowTips = false;

        mPermissionList = new ArrayList<String>();
        mPermissionList.add(permissionName_1);
        mPermissionList.add(permissionName_2);

        if (PermissionUtil.hasPermissions(this, mPermissionList)) {
            isShowTips = false;
        } else {
            isShowTips = true;
        }

        return isShowTips;

    }

    private void jumpToMainActivity() {

        Log.d(TAG, "jumpToMainActivity");

        Intent intent = new Intent(this, ErPaoShouActivity.class);
        startActivity(intent);
        finish();
    }

    private void checkAndRequestPermissions() {

        Log.d(TAG, "checkAndRequestPermissions");

        for (String permission : mPermissionList) {

            if (!PermissionUtil.hasPermission(this, permission)) {
                mNeedRequestPMSList.add(permission);
            }

        }
        // Size 0 means both permissions were granted between the first check and the dialog's
        // answer, so the game starts without a system prompt.
        if (mNeedRequestPMSList.size() == 0) {
            jumpToMainActivity();
        } else {
            String[] temp = new String[mNeedRequestPMSList.size()];
            mNeedRequestPMSList.toArray(temp);
            ActivityCompat.requestPermissions(this, temp, REQUEST_PERMISSIONS_CODE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case REQUEST_PERMISSIONS_CODE: {

                // Rechecks the live state of both permissions instead of reading grantResults, so
                // a partial grant still counts as a refusal.
                if (PermissionUtil.hasPermissions(this, mPermissionList)) {

                    jumpToMainActivity();

                } else {

                    // On refusal it shows the tips text, opens this app's details page in system
                    // settings for manual granting, and finishes this screen.
                    Toast.makeText(this, CPResourceUtil.getStringId(this, "permissions_tips"), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));

                    startActivity(intent);

                    finish();

                }

                break;
            }
            default:
                break;
        }
    }

}
