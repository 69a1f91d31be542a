/*
 * Drives the game activity under Robolectric after opening it through the launcher with both
 * permissions granted. It checks start-up, purchases, exit, login events, device queries, the
 * clipboard, the order helpers and the log file. SDK answers and messages to Unity are posted to
 * the main looper, so each test idles it before reading ShadowLog by tag and substring. The
 * billing flag is a private field of the single defaultSdk instance; one test sets it by
 * reflection and it is reset after every test.
 */
package com.torteno.erzhanjuji;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.uc.gamesdk.UCGameSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Hex text of the signing certificate the tests install on the package; the activity must read
     * back this exact string as its signature.
     */
    private static final String CERT = "3082019a30820103a0030201020204";

    private final Application app = RuntimeEnvironment.getApplication();
    private ErPaoShouActivity game;

    /** Opens the game screen the way the launcher does once both permissions are granted. */
    @Before
    public void startGame() {
        // Installed before any activity is built, because the game reads the certificate while it
        // is created, as the first test asserts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(CERT)};
        // With both permissions held, the launcher skips its tips dialog and starts the game at
        // once, so getNextStartedActivity gives the game intent; without them it would be null.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        PermissionUtilsActivity gate = Robolectric.buildActivity(PermissionUtilsActivity.class, launcher).setup().get();
        Intent intent = shadowOf(gate).getNextStartedActivity();
        game = (ErPaoShouActivity) Robolectric.buildActivity(ErPaoShouActivity.class, intent).setup().get();
        // Runs work posted during start, such as the init answer, so onInitSucc is logged before
        // any test reads the log.
        idle();
    }

    /**
     * The flag lives on the one defaultSdk instance, so a paid state set in one test could
     * otherwise carry into a later one.
     */
    @After
    public void unpaid() throws Exception {
        setBillingPaid(false);
    }

    /** Sets the billing stand-in's own flag; only the tests do this. */
    private static void setBillingPaid(boolean paid) throws Exception {
        Field billingPaid = UCGameSdk.class.getDeclaredField("billingPaid");
        billingPaid.setAccessible(true);
        billingPaid.set(UCGameSdk.defaultSdk(), paid);
    }

    /**
     * SDK events and messages to Unity are queued on the main looper and take effect only once
     * this drains it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Substring match over every entry of the tag, so a check passes on part of a longer log line.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    private static boolean loggedByGame(String message) {
        return logged("Android__ErPaoShouActivity__", message);
    }

    /**
     * Messages to Unity appear in the log as _MyClass.method(message) under the UnityPlayer tag;
     * this matches that text.
     */
    private static boolean sentToUnity(String method, String message) {
        return logged("UnityPlayer", "_MyClass." + method + "(" + message + ")");
    }

    /** Calls a method by name, private ones too, as Unity's C# does through JNI. */
    private Object callAsUnity(String name, Object... args) throws Exception {
        // Matches on name and argument count only and takes the first declared match, so overloads
        // with equal counts are not told apart; exceptions thrown inside come back wrapped in
        // InvocationTargetException.
        for (Method method : ErPaoShouActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void gameScreenStartInitialisesEverything() throws Exception {
        // The certificate installed in setUp must reach the private signature field unchanged.
        Field signature = ErPaoShouActivity.class.getDeclaredField("signature");
        signature.setAccessible(true);
        assertEquals(CERT, signature.get(game));
        // Starting the game also starts its service, and the SDK init logs game id 0 in landscape.
        assertEquals(ErPaoShouService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(logged("UCGameSdk", "initSdk gameId=0 orientation=LANDSCAPE"));
        assertTrue(loggedByGame("onInitSucc"));

        // Event 2, delivered to the activity's registered receiver once idle runs, must show the
        // init-failure toast.
        UCGameSdk.defaultSdk().sendEvent(2, "network");
        idle();
        assertEquals("初始化失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseUnpaidPaidAndEmptyCode() throws Exception {
        // The code is split on underscores: gold_6_A1001 gives item gold, amount 6 and order id
        // A1001. Unpaid billing reaches Unity as 3%gold%-1 and paid as 3%gold%1.
        game.buyGoods(3, "gold_6_A1001", 1);
        idle();
        assertTrue(logged("UCGameSdk", "order_amount=6"));
        assertTrue(logged("UCGameSdk", "cp_order_id=A1001"));
        assertTrue(sentToUnity("androidBuySuccess", "3%gold%-1"));

        setBillingPaid(true);
        game.buyGoods(3, "gold_6_A1001", 1);
        idle();
        assertTrue(sentToUnity("androidBuySuccess", "3%gold%1"));

        ShadowLog.clear();
        // An empty code reaches neither the SDK nor Unity.
        game.buyGoods(4, "", 1);
        idle();
        assertTrue(ShadowLog.getLogsForTag("UCGameSdk").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
    }

    @Test
    public void exitConfirmedEndsProcessCancelledOnlyLogs() throws Exception {
        // Event 16 only logs success and leaves the activity open; exitUI is what finishes it and
        // kills the process.
        UCGameSdk.defaultSdk().sendEvent(16, null);
        idle();
        assertFalse(game.isFinishing());
        assertTrue(loggedByGame("onExit success"));

        callAsUnity("exitUI");
        idle();
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void loginEventsAreLogged() {
        // Event 4 with an empty value logs an offline login, and with a value an online one; event
        // 5 logs a failure.
        UCGameSdk.defaultSdk().sendEvent(4, "");
        UCGameSdk.defaultSdk().sendEvent(4, "sid-1");
        UCGameSdk.defaultSdk().sendEvent(5, "denied");
        idle();
        assertTrue(loggedByGame("Offline login successful"));
        assertTrue(loggedByGame("Online login successful"));
        assertTrue(loggedByGame("onLoginFailed"));
    }

    @Test
    public void carrierTypeFromSubscriberId() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Each pair is a subscriber id and the expected answer, and the id doubles as the failure
        // message. Ids starting 46000, 46002, 46007 and 41004 give 1; 46001 and 46006 give 2;
        // 46003 and 46005 give 3. The unlisted 31026 also gives 1.
        String[][] cases = {{"460001234", "1"}, {"460021234", "1"}, {"460071234", "1"}, {"410041234", "1"},
                {"460011234", "2"}, {"460061234", "2"}, {"460031234", "3"}, {"460051234", "3"}, {"310260123", "1"}};
        for (String[] c : cases) {
            phone.setSubscriberId(c[0]);
            assertEquals(c[0], c[1], game.getPhoneType());
        }
        // The last id, which gave 1, is still set, yet an absent SIM gives 0, so the SIM state is
        // checked before the id.
        phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("0", game.getPhoneType());
    }

    @Test
    public void deviceFactsForUnity() throws Exception {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE));
        // The leading +86 is dropped, and a missing number gives 0.
        phone.setLine1Number("+8613800138000");
        assertEquals("13800138000", game.getPhoneNum());
        phone.setLine1Number(null);
        assertEquals("0", game.getPhoneNum());

        assertEquals("1.0", game.GetPageVersion());
        assertEquals(CERT, game.getSignature());
        assertTrue(game.isMainThread());
        // The MAC must be in lowercase colon form, and the device id must be 36 characters long.
        assertTrue(game.getMac().matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        assertEquals(36, game.getDeviceId_2().length());

        // Robolectric's default network counts as connected; once every network info is
        // disconnected the answer turns false.
        assertTrue(game.getNetWork());
        for (NetworkInfo info : ((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        assertFalse(game.getNetWork());
    }

    @Test
    public void clipboardOrderIdAndWaitingDialog() throws Exception {
        game.copyToAndroid("code-123");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-123", clipboard.getText().toString());

        // The four arguments are joined with % before they are sent on.
        callAsUnity("SendOrderId", "A1001", "6", "1.0", "uc");
        assertTrue(sentToUnity("SendOrderId", "A1001%6%1.0%uc"));

        // A second call while the dialog shows opens no other dialog: exactly one is shown, and
        // dismissProgressDialog hides it.
        callAsUnity("showProgressDialog");
        callAsUnity("showProgressDialog");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        game.dismissProgressDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void orderHelpers() {
        // LinkedHashMap keeps insertion order, so the expected text is fixed. Values are
        // single-quoted, and a comma inside a value is left as it is.
        HashMap<String, String> json = new LinkedHashMap<String, String>();
        assertEquals("{}", ErPaoShouActivity.hashMapToJson(json));
        json.put("id", "3");
        json.put("code", "gold,6");
        assertEquals("{'id':'3','code':'gold,6'}", ErPaoShouActivity.hashMapToJson(json));

        // TreeMap sorts the keys. The sign key and null values are left out, and the rest are
        // joined as key=value with &. There is no leading & when the first key drops out, as in
        // b=2.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("b", "2");
        params.put("sign", "x");
        params.put("c", null);
        params.put("a", "1");
        assertEquals("a=1&b=2", ErPaoShouActivity.getSignData(params));
        params.put("a", null);
        assertEquals("b=2", ErPaoShouActivity.getSignData(params));
    }

    @Test
    public void recordLogReplacesOldFileAndLogsFailure() throws Exception {
        // An existing Logcat.txt in external storage must be deleted, and the failed creation of
        // the new file logged exactly once under its own tag.
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File old = new File(dir, "Logcat.txt");
        assertTrue(old.createNewFile());
        game.recordLog();
        assertFalse(old.exists());
        assertEquals(1, ShadowLog.getLogsForTag("create logfile fail").size());
    }
}
