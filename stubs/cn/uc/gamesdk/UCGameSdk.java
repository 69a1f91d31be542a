package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the UC game SDK (sign-in and billing). No server is reached: each call answers
 * through sendEvent, which hands the event to every registered receiver's @Subscribe(event = N)
 * methods on the main thread after the call returns, as the SDK answers later. Billing answers
 * unpaid: no member sets it paid; only the tests do, by their own code.
 */
public class UCGameSdk {

    private static final String TAG = "UCGameSdk";

    private static final int EVENT_INIT_SUCC = 1;
    private static final int EVENT_INIT_FAILED = 2;
    private static final int EVENT_PAY_SUCC = 7;
    private static final int EVENT_PAY_FAILED = 8;
    private static final int EVENT_EXIT = 15;

    private static final UCGameSdk SDK = new UCGameSdk();

    private final List<SDKEventReceiver> receivers = new ArrayList<SDKEventReceiver>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean billingPaid = false;

    public static UCGameSdk defaultSdk() {
        return SDK;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        if (params.get("gameParams") instanceof ParamInfo) {
            Log.i(TAG, "initSdk " + params.get("gameParams"));
            sendEvent(EVENT_INIT_SUCC, null);
        } else {
            sendEvent(EVENT_INIT_FAILED, "no ParamInfo under gameParams");
        }
    }

    public void pay(Activity activity, SDKParams params) {
        Log.i(TAG, "pay " + params);
        if (billingPaid) {
            Bundle data = new Bundle();
            data.putString("response", "paid cp_order_id=" + params.get("cp_order_id")
                    + " order_amount=" + params.get("order_amount"));
            sendEvent(EVENT_PAY_SUCC, data);
        } else {
            sendEvent(EVENT_PAY_FAILED, "unpaid");
        }
    }

    public void exit(Activity activity, SDKParams params) {
        sendEvent(EVENT_EXIT, null);
    }

    /** Delivers event to every registered receiver, later, on the main thread. */
    public void sendEvent(final int event, final Object data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SDKEventReceiver receiver : new ArrayList<SDKEventReceiver>(receivers)) {
                    for (Method method : receiver.getClass().getDeclaredMethods()) {
                        Subscribe subscribe = method.getAnnotation(Subscribe.class);
                        if (subscribe != null && subscribe.event() == event) {
                            invoke(receiver, method, data);
                        }
                    }
                }
            }
        });
    }

    private static void invoke(SDKEventReceiver receiver, Method method, Object data) {
        try {
            method.setAccessible(true);
            if (method.getParameterTypes().length == 0) {
                method.invoke(receiver);
            } else {
                method.invoke(receiver, data);
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
