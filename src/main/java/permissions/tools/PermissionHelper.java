/*
 * Walks a fixed table of four runtime permissions one at a time and tells a listener when the walk
 * is over, whether or not all were granted. applyPermissions requests the first missing entry and
 * returns; the host activity must forward onRequestPermissionsResult and onActivityResult here.
 * Those either call applyPermissions again for the next entry, show a dialog after a refusal, or
 * send the user to the app's settings page. A full grant, the settings round trip and the refusal
 * dialog's negative button end in onAfterApplyAllPermission, while the rationale dialog's button
 * restarts the walk.
 */
package permissions.tools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * 权限申请相关方法，使用ActivityCompat
 */
public class PermissionHelper {

    private static final String TAG = "Android__PermissionHelper";

    /**
     * Optional; each call site checks it for null, so with none set the flow simply ends without
     * notice.
     */
    private OnApplyPermissionListener mOnApplyPermissionListener;

    public void setOnApplyPermissionListener(
            OnApplyPermissionListener onApplyPermissionListener) {
        this.mOnApplyPermissionListener = onApplyPermissionListener;
    }

    /**
     * Holds the activity used for checks, requests, dialogs and the settings intent; results
     * arrive here only if that activity forwards its callbacks.
     */
    public PermissionHelper(Activity activity) {
        this.mActivity = activity;
    }

    private Activity mActivity;

    /**
     * Each table entry carries its own code so a result can be routed back; all four codes share
     * one case in onRequestPermissionsResult.
     */
    private static final int WRITE_EXTERNAL_STORAGE_CODE = 100;
    private static final int READ_PHONE_STATE_CODE = 101;
    private static final int ACCESS_FINE_LOCATION_CODE = 102;
    private static final int CAMERA_CODE = 103;
    /**
     * Used only for the settings round trip handled in onActivityResult.
     */
    private static final int REQUEST_OPEN_APPLICATION_SETTINGS_CODE = 12345;

    /**
     * Order matters: applyPermissions requests entries top to bottom, so phone state is asked
     * first, then storage, location and camera. Dialog texts are looked up here by permission
     * string.
     */
    private PermissionModel[] mPermissionModels = new PermissionModel[]{
            new PermissionModel("通讯录", Manifest.permission.READ_PHONE_STATE,
                    "游戏需要读取手机信息的权限来标识您的身份", READ_PHONE_STATE_CODE),
            new PermissionModel("存储权限", Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    "需要您允许游戏获得读写存储权限，以方便临时保存一些游戏数据", WRITE_EXTERNAL_STORAGE_CODE),
            new PermissionModel("位置", Manifest.permission.ACCESS_FINE_LOCATION,
                    "游戏需要读取位置权限来确认您的位置", ACCESS_FINE_LOCATION_CODE),
            new PermissionModel("相机", Manifest.permission.CAMERA,
                    "游戏需要相机的权限来获取屏幕截图\t", CAMERA_CODE),};

    /**
     * 申请权限
     */
    public void applyPermissions() {
        // An exception while checking or requesting is logged and swallowed, and the listener is
        // then not called.
        try {
            for (PermissionModel permission : mPermissionModels) {
                // Stops at the first missing permission and requests only it; e.g. with phone
                // state granted and storage missing, storage is requested with code 100 and the
                // method returns. Finishing the loop means nothing was missing.
                if (ContextCompat.checkSelfPermission(mActivity,
                        permission.permission) != PackageManager.PERMISSION_GRANTED) {// 没有此权限，向系统申请
                    // 参数同样是（容器，权限名称，请求码）
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{permission.permission},
                            permission.requestCode);
                    return;// 一次只申请一个，返回结果后再申请下一个
                }
            }

            if (mOnApplyPermissionListener != null) {
                mOnApplyPermissionListener.onAfterApplyAllPermission();
            }
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }

    }

    /**
     * 申请权限返回
     *
     * @param requestCode  请求码
     * @param permissions  申请的权限列表
     * @param grantResults 用户选择的结果
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Every table code lands in this one case, and the handler reads the answer from index 0
        // only, which fits because each request carries a single permission.
        switch (requestCode) {
            case READ_PHONE_STATE_CODE:
            case WRITE_EXTERNAL_STORAGE_CODE:
            case ACCESS_FINE_LOCATION_CODE:
            case CAMERA_CODE: {
                // An interrupted request delivers empty arrays: nothing was answered.
                if (grantResults.length == 0) {
                    break;
                }
                // If others are still missing, applyPermissions picks the next one by table order,
                // so granting all four takes up to four request round trips.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 申请成功
                    // 申请成功不一定意味着所有都有权限，所以还要再判定一次
                    if (isAllRequestedPermissionGranted()) {// 如果再次检查后所有都有权限了
                        // 具体的申请成功后的逻辑
                        if(mOnApplyPermissionListener != null){
                            mOnApplyPermissionListener.onAfterApplyAllPermission();
                        }
                    } else {
                        // 继续申请剩余的权限
                        applyPermissions();
                    }
                } else { //申请失败
                    // When true, the dialog shows the entry's explanation and its only button
                    // reruns applyPermissions, which asks for the same refused permission first
                    // because it is still the first missing one.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            mActivity, permissions[0])) {
                        // 此方法的意思是玩家拒绝了此次申请，但没有选择“不再提示”，也就是说，如果得不到此权限，你还可以提示并再次申请
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                mActivity)
                                .setTitle("权限申请")
                                .setMessage(
                                        findPermissionExplain(permissions[0]))
                                .setPositiveButton(
                                        "确定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                applyPermissions();
                                            }
                                        });

                        // Not cancelable, so the dialog can only be left through its button and
                        // the walk cannot stall with the dialog dismissed.
                        builder.setCancelable(false);

                        builder.show();
                    } else {
                        // 暂无获取权限的方法，只能跳转界面让玩家手动赋予
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                mActivity)
                                .setTitle("权限申请")
                                .setMessage(
                                        "请在打开的窗口的权限中开启"
                                                + findPermissionName(permissions[0])
                                                + "权限，以正常使用本游戏")
                                .setPositiveButton("去设置",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // startActivityForResult brings the user back
                                                // through onActivityResult with the settings code,
                                                // where the flow continues.
                                                openApplicationSettings(REQUEST_OPEN_APPLICATION_SETTINGS_CODE);
                                            }
                                        })
                                .setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //不同意也继续后续流程
                                                if (mOnApplyPermissionListener != null) {
                                                    mOnApplyPermissionListener.onAfterApplyAllPermission();
                                                }
                                            }
                                        });
                        // Non-cancelable with two buttons: the positive one starts the settings
                        // round trip, the negative one ends the walk through the listener with the
                        // permission still missing.
                        builder.setCancelable(false);
                        builder.show();
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_OPEN_APPLICATION_SETTINGS_CODE: {
                // 从设置返回后再检查一次
                if (isAllRequestedPermissionGranted()) { // 都有了
                    // 具体的申请成功后的逻辑
                    if (mOnApplyPermissionListener != null) {
                        mOnApplyPermissionListener.onAfterApplyAllPermission();
                    }
                } else {
                    //仍继续后续流程
                    if (mOnApplyPermissionListener != null) {
                        mOnApplyPermissionListener.onAfterApplyAllPermission();
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * 检查所有需要申请的权限是否都被同意
     */
    public boolean isAllRequestedPermissionGranted() {
        // Checks all four table entries, not just those requested so far, and returns false at the
        // first missing one.
        for (PermissionModel permission : mPermissionModels) {
            if (ContextCompat.checkSelfPermission(mActivity,
                    permission.permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens this app's details page in system settings; returns false only when building or
     * starting the intent throws, which is logged. The one caller ignores the result.
     */
    private boolean openApplicationSettings(int requestCode) {
        try {
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + mActivity.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            mActivity.startActivityForResult(intent, requestCode);

            return true;
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }

        return false;
    }

    /**
     * Returns the explain text for a permission string, or null when no table entry matches.
     */
    private String findPermissionExplain(String permission) {
        if (mPermissionModels != null) {
            for (PermissionModel item : mPermissionModels) {
                if (item != null && item.permission != null
                        && item.permission.equals(permission)) {
                    return item.explain;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as findPermissionExplain but returns the display name used in the settings
     * dialog message, or null on no match.
     */
    private String findPermissionName(String permission) {
        if (mPermissionModels != null) {
            for (PermissionModel item : mPermissionModels) {
                if (item != null && item.permission != null
                        && item.permission.equals(permission)) {
                    return item.name;
                }
            }
        }
        return null;
    }

    /**
     * Fields are set once in the constructor and only read elsewhere in this class.
     */
    private static class PermissionModel {
        public PermissionModel(String name, String permission, String explain,
                               int requestCode) {
            this.name = name;
            this.permission = permission;
            this.explain = explain;
            this.requestCode = requestCode;
        }

        public String name; // 要申请的权限中文名称
        public String permission; // 要申请的权限名称
        public String explain; // 此权限的使用说明
        public int requestCode; // 请求代码
    }

    /**
     * Single callback fired when the walk is over, whether all permissions ended up granted or
     * not.
     */
    public interface OnApplyPermissionListener {
        public void onAfterApplyAllPermission();
    }

}
