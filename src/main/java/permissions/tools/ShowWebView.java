/*
 * Loads a given URL in an invisible WebView laid over the activity's window and hands matching
 * navigations to an outside app. ShowWebPage builds the view inside runOnUiThread, adds it to the
 * decor view, and installs a WebViewClient that intercepts each navigation. A navigation whose URL
 * contains a fixed host text opens through a VIEW intent, after which the WebView is removed and
 * destroyed; any other navigation reloads in the same view. Until such a navigation happens, the
 * invisible view stays attached to the window.
 */
package permissions.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class ShowWebView {

    private static ShowWebView payPtr = null;
    private static final String TAG = "Android__ThirdPay__";
    public ShowWebView() {
    }

    /**
     * The view work is posted with runOnUiThread, so the WebView is created and attached on the UI
     * thread whichever thread calls this.
     */
    public static void ShowWebPage(Context context, final String webUrl) {

        Log.d(TAG, "ShowWebPage");
        // The context must be an Activity, or this cast throws.
        final Activity activity = (Activity) context;
        // The decor view is cast to FrameLayout so the WebView can be added with FrameLayout
        // layout parameters.
        final FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 透明的WebView加载页面，由页面跳转再交给外部浏览器打开
                WebView webView = new WebView(activity);

                WebSettings webSettings = webView.getSettings();
                // With JavaScript on, page scripts run and can trigger the navigations handled by
                // the client below.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDefaultTextEncodingName("UTF-8");
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.setWebChromeClient(new WebChromeClient());

                webView.loadUrl(webUrl);
                // Alpha 0 keeps the view invisible while it is still added to the window at
                // WRAP_CONTENT size.
                webView.setAlpha(0.f);

                FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                decorView.addView(webView, lParams);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        Log.d(TAG, "shouldOverrideUrlLoading--- url = " + url);

                        // Matching URLs leave the app through a VIEW intent, and this WebView is
                        // then removed; all others stay in it.
                        if(url.contains("notice.example")) {

                            try {

                                //使用隐式意图，用外部浏览器打开
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                activity.startActivity(intent);


                            } catch (Exception e) {

                                // If no app handles the VIEW intent, the exception is logged and
                                // the view is still removed below.
                                Log.d(TAG, "shouldOverrideUrlLoading--- e = " + e);

                            }

                            // The page is handed on, so this WebView's work is done.
                            decorView.removeView(view);
                            view.destroy();

                        } else {

                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            // The empty header map adds nothing to the request; the URL simply
                            // loads in this same view.
                            view.loadUrl(url, extraHeaders);

                        }

                        // Returning true tells WebView this method handled the navigation, so the
                        // default loading does not also run.
                        return true;
                    }


                });

            }
        });
    }

}
