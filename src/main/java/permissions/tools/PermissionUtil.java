/*
 * Checks whether the app holds one permission or every permission in a list, logging each step.
 */
package permissions.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class PermissionUtil {

    private static final String TAG = "Android__Util__";

    /**
     * Stops at the first missing permission and returns false; returns true only if every entry
     * passes. An empty list returns false, since the flag starts false and the loop never runs.
     */
    public static boolean hasPermissions(Context context, List<String> permissionList) {

        Log.d(TAG, "hasPermissions");

        boolean isAllHasPermission = false;

        // 权限全开处理
        for (String permission : permissionList) {

            isAllHasPermission = hasPermission(context, permission);

            if (!isAllHasPermission) {

                Log.d(TAG, "hasPermissions   1 --- isAllHasPermission = " + isAllHasPermission);

                return isAllHasPermission;
            }

        }

        Log.d(TAG, "hasPermissions   2 --- isAllHasPermission = " + isAllHasPermission);

        return isAllHasPermission;
    }

    public static boolean hasPermission(Context context, String permission) {

        Log.d(TAG, "hasPermission--- permission = " + permission);

        boolean isSingleHasPermission = false;

        // When not handling an IPC call, checkCallingOrSelfPermission reflects this app's own
        // grant.
        isSingleHasPermission = (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);

        Log.d(TAG, "hasPermission--- isSingleHasPermission = " + isSingleHasPermission);

        return isSingleHasPermission;
    }

}
