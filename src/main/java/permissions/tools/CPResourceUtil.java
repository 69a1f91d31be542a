package permissions.tools;

import android.content.Context;

/**
 * Finds the app's resource ids by type and name, so the permission tools need no R class.
 * Each lookup answers 0 when the app has no resource of that name.
 */
public class CPResourceUtil {

    public static int getLayoutId(Context context, String name) {
        return getIdByName(context, "layout", name);
    }

    public static int getStringId(Context context, String name) {
        return getIdByName(context, "string", name);
    }

    public static int getStyleId(Context context, String name) {
        return getIdByName(context, "style", name);
    }

    public static int getId(Context context, String name) {
        return getIdByName(context, "id", name);
    }

    private static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

}
