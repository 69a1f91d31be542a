/*
 * Builds and shows a modal consent dialog whose text is stitched from several string resources,
 * including HTML parts and one clickable link span, and reports agree or disagree through a
 * callback. showDialog stores the context, callback and dialog in static fields that the button
 * listeners and the link read later, so a second call replaces what the first one's handlers see.
 * The dialog is sized to 95% of the screen width and setCancelable(false) blocks back and outside
 * taps, so only its buttons close it. The screen-size helpers are public static and work with any
 * context.
 */
package permissions.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class TipsDialog {

    private static final String TAG = "Android__Tips__";

    /**
     * Static so the anonymous listeners and helpers can reach them; they hold the last passed
     * context until the next call replaces it.
     */
    private static Context mContext = null;
    private static Dialog dialog = null;
    private static ITipsResultCallback mITipsResultCallback = null;

    public static void showDialog(Context _context, ITipsResultCallback iTipsResultCallback) {

        Log.d(TAG, "showDialog");

        mContext = _context;
        mITipsResultCallback = iTipsResultCallback;

        // Exceptions are only logged; one thrown after show leaves the dialog up with whatever
        // listeners were attached by then.
        try {

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View myview = inflater.inflate(CPResourceUtil.getLayoutId(mContext,"permissions_tips_dialog_layout"), null);

            dialog = new Dialog(mContext, CPResourceUtil.getStyleId(mContext,"dialogNoBg"));
            dialog.setContentView(myview);
            dialog.setCancelable(false);

            Window dialogWindow = dialog.getWindow();

            // lp comes from the same window, so changing its width and passing it back applies it;
            // on a screen 1080 pixels wide the dialog is (int)(1080 * 0.95) = 1026 pixels wide.
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            dialogWindow.setGravity(Gravity.CENTER);

            lp.width = (int) (getScreenWidth(mContext) * 0.95f);

            dialogWindow.setAttributes(lp);
            // show runs before the text and listeners are set; they still take effect because they
            // change views already inside the shown dialog.
            dialog.show();

            // The span covers the whole tips_content_2 string, from 0 to its length, so the entire
            // phrase is one link; ShowWebPage casts mContext to Activity, so the link works only
            // when showDialog got an Activity.
            SpannableString spanString = new SpannableString(mContext.getString(CPResourceUtil.getStringId(mContext,"tips_content_2")));
            spanString.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    ShowWebView.ShowWebPage(mContext, "http://notice.example/noticePro");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Drawn blue with no underline instead of the default link look.
                    ds.setColor(Color.BLUE);
                    ds.setUnderlineText(false);
                    //去掉下划线
                }
            }, 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView contentTextView = (TextView) myview.findViewById(CPResourceUtil.getId(mContext,"contentTextView"));
            // setText and then the appends build the text in this order: 4; 5, 6 and 7 as HTML; 8;
            // 1; the link from 2; then 3.
            contentTextView.setText(mContext.getString(CPResourceUtil.getStringId(mContext,"tips_content_4")));

            // The Html.fromHtml overload with a mode flag exists from API 24 (N); older versions
            // use the one-argument form to parse the same strings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentTextView.append(Html.fromHtml(mContext.getString(CPResourceUtil.getStringId(mContext,"tips_content_5")), Html.FROM_HTML_MODE_LEGACY));
                contentTextView.append(Html.fromHtml(mContext.getString(CPResourceUtil.getStringId(mContext,"tips_content_6")), Html.FROM_HTML_MODE_LEGACY));
                contentTextView.append(Html.fromHtml(mContext.getString(CPResourceUtil.getStringId(mContext,"tips_content_7")), Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                contentTextView.append(Html.fromHtml(mContext.getString(CPResourceUtil.getStringId(mContext,"tips_content_5"))));
                contentTextView.append(Html.fromHtml(mContext.getString(CPResourceUtil.getStringId(mContext,"tips_content_6"))));
                contentTextView.append(Html.fromHtml(mContext.getString(CPResourceUtil.getStringId(mContext,"tips_content_7"))));
            }

            contentTextView.append(mContext.getString(CPResourceUtil.getStringId(mContext,"tips_content_8")));
            contentTextView.append(mContext.getString(CPResourceUtil.getStringId(mContext,"tips_content_1")));
            contentTextView.append(spanString);
            contentTextView.append(mContext.getString(CPResourceUtil.getStringId(mContext,"tips_content_3")));
            // Without LinkMovementMethod, taps on the ClickableSpan would not reach its onClick.
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

            Button disagreeBtn = (Button) myview.findViewById(CPResourceUtil.getId(mContext,"disagreeBtn"));
            Button agreeBtn = (Button) myview.findViewById(CPResourceUtil.getId(mContext,"agreeBtn"));

            disagreeBtn.setClickable(true);
            disagreeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Dismissal comes before the callback; the caller finishes its activity on
                    // false.
                    dialog.dismiss();

                    Log.d(TAG, "disagreeBtn");

                    if(mITipsResultCallback != null) {
                        mITipsResultCallback.onResult(false);
                    }

                }

            });

            agreeBtn.setClickable(true);
            agreeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    Log.d(TAG, "agreeBtn");

                    if(mITipsResultCallback != null) {
                        mITipsResultCallback.onResult(true);
                    }

                }

            });

        } catch (Exception e) {

            Log.d(TAG, "showDialog--- e = " + e);

        }

    }

    /**
     * Uses mContext from the last showDialog call; starting an activity from a non-Activity
     * context would need FLAG_ACTIVITY_NEW_TASK.
     */
    private static void showPrivacyPolicyActivity() {

        Log.d(TAG, "showPrivacyPolicyActivity");

        Intent intent = new Intent(mContext,PrivacyPolicyActivity.class);
        mContext.startActivity(intent);

    }

    private static void showToast(String text) {

        Log.d(TAG, "shoToast--- text = " + text);

        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();

    }

    /**
     * Uses the application context's display metrics, so the width is the display's pixel width in
     * its current configuration whichever context is passed.
     */
    public static int getScreenWidth(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
    }

}
