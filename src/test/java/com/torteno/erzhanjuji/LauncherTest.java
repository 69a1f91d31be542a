/*
 * Checks the launch screen: analytics setup at app start, the relaunch shortcut, the tips dialog
 * with its text, buttons and notice link, and how permission answers lead to the game, the
 * settings screen or an exit. Each test builds the launcher from the package's real launch intent.
 * Permissions granted in the shadow application before launch choose the path. The game counts as
 * opened when the next started activity names ErPaoShouActivity and the launcher is finishing.
 */
package com.torteno.erzhanjuji;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torveren.erzhanjuji.uc.R;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import permissions.tools.PermissionUtil;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private PermissionUtilsActivity launch() {
        return Robolectric.buildActivity(PermissionUtilsActivity.class, launcherIntent()).setup().get();
    }

    private TextView tipsText() {
        // The tips text view, looked up by id in the most recent dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.contentTextView);
    }

    private void assertOpensGame(PermissionUtilsActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErPaoShouActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appStartInitialisesUmengOnceBeforeTheFirstScreen() {
        // These values are already set before any activity is built, so they come from app start;
        // after one launch exactly one UMConfigure entry is logged.
        assertEquals("YOUR_UMENG_APPKEY", UMConfigure.appKey);
        assertEquals("uc", UMConfigure.channel);
        assertEquals(UMConfigure.DEVICE_TYPE_PHONE, UMConfigure.deviceType);
        launch();
        assertEquals(1, ShadowLog.getLogsForTag("UMConfigure").size());
    }

    @Test
    public void bothPermissionsGrantedShowsLogoThenOpensGame() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        PermissionUtilsActivity activity = launch();
        // With both permissions held, the content holds one view and no dialog is shown.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertNull(ShadowDialog.getLatestDialog());
        assertOpensGame(activity);
    }

    @Test
    public void relaunchFromIconWhileTaskRunsFinishesAtOnce() {
        ActivityController<PermissionUtilsActivity> controller = Robolectric.buildActivity(PermissionUtilsActivity.class, launcherIntent());
        // Marked as not the task root before create, as when the icon is tapped while the task
        // runs; the launcher then finishes during create with no dialog and no content.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.create();
        assertTrue(controller.get().isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void missingPermissionShowsTipsDialogInOrder() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        PermissionUtilsActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // The width is 95 percent of the screen width, truncated: a 1080 pixel screen gives 1026.
        assertEquals((int) (app.getResources().getDisplayMetrics().widthPixels * 0.95f), dialog.getWindow().getAttributes().width);
        String text = tipsText().getText().toString();
        // Each string is searched from where the previous one was found, so they must appear in
        // the order 4, 8, 1, 2, 3. A missing string gives -1, which is below at, and the check
        // fails with its resource name.
        int at = 0;
        for (int id : new int[]{R.string.tips_content_4, R.string.tips_content_8, R.string.tips_content_1,
                R.string.tips_content_2, R.string.tips_content_3}) {
            int found = text.indexOf(app.getString(id), at);
            assertTrue(app.getResources().getResourceEntryName(id), found >= at);
            at = found;
        }
        // 5 to 7 are shown as HTML: their markup is gone, their words stay, before 8.
        assertFalse(text.contains("<b>"));
        // The searched storage words from the HTML parts must come before part 8.
        assertTrue(text.indexOf("存储权限") < text.indexOf(app.getString(R.string.tips_content_8)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void disagreeClosesLauncherWithoutGame() {
        // Nothing is granted here, so the dialog shows; disagreeing dismisses it and closes the
        // launcher without starting anything.
        PermissionUtilsActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.disagreeBtn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void agreeRequestsOnlyMissingPermissionsThenOpensGame() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        PermissionUtilsActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 100 asks only for the permission still missing.
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{READ_PHONE_STATE}, request.requestedPermissions);

        // Granted in the shadow as well as in the result array, so any check made while handling
        // the answer agrees with it.
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertOpensGame(activity);
    }

    @Test
    public void partialGrantCountsAsRefusalAndOpensSettings() {
        PermissionUtilsActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With nothing granted, both are asked, storage first.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE}, request.requestedPermissions);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // One denial among the answers is enough: the tips toast shows, the app details settings
        // open for this package, and the launcher finishes.
        activity.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permissions_tips), ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.torveren.erzhanjuji.uc"), settings.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hasPermissionsNeedsEveryEntryAndAnEmptyListIsFalse() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Every entry must be held, and an empty list gives false.
        assertFalse(PermissionUtil.hasPermissions(app, Arrays.asList(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE)));
        assertFalse(PermissionUtil.hasPermissions(app, new ArrayList<String>()));
    }

    @Test
    public void noticeLinkOpensTransparentWebViewThatHandsNoticeUrlsOn() {
        PermissionUtilsActivity activity = launch();
        Spanned text = (Spanned) tipsText().getText();
        // The first clickable span covers exactly part 2 of the tips text.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(app.getString(R.string.tips_content_2),
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(tipsText());

        // The click adds a fully transparent WebView as the last child of the decor view, loading
        // the notice page.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        WebView webView = (WebView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(0f, webView.getAlpha(), 0f);
        assertEquals("http://notice.example/noticePro", shadowOf(webView).getLastLoadedUrl());

        // The client claims both URLs: one outside the notice host loads in the same WebView and
        // starts nothing.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://other.example/page"));
        assertEquals("http://other.example/page", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // One on the notice host goes out as a VIEW intent.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://notice.example/page"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://notice.example/page"), view.getData());
        // Handed on, the WebView leaves the window and is destroyed.
        assertEquals(-1, decor.indexOfChild(webView));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
