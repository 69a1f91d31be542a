/*
 * Shows a privacy policy text from a string resource and closes when its back button is tapped.
 */
package permissions.tools;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PrivacyPolicyActivity extends Activity {

    private static final String TAG = "Android__" + PrivacyPolicyActivity.class.getSimpleName() + "__";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout id is looked up by name at run time; getIdentifier returns 0 when the name is
        // absent, and setContentView then throws.
        int layoutId = getResources().getIdentifier("privacy_policy_activity", "layout",getPackageName());

        setContentView(layoutId);

        TextView contentTextView = (TextView) findViewById(CPResourceUtil.getId(this,"privacy_policy_contentTextView"));
        String content = getString(CPResourceUtil.getStringId(this,"privacy_policy_content"));

        // Both view ids must exist in that layout, or findViewById returns null and this line or
        // the button setup throws.
        contentTextView.setText(content);

        Button backBtn = (Button) findViewById(CPResourceUtil.getId(this,"backBtn"));
        backBtn.setClickable(true);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d(TAG, "backBtn");

                // finish returns to whichever screen started this activity.
                finish();

            }

        });

    }

}
