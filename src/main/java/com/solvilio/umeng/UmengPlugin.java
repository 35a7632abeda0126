/*
 * Cordova plugin that connects JavaScript calls to the UMeng social SDK for sharing, third-party
 * login and logout, and app-install checks. initialize registers the WeChat, Sina Weibo and QQ
 * keys from config preferences. execute dispatches on the action name. The three share actions
 * build a ShareAction into a field, then either run it at once on the UI thread or first request
 * permissions. In the second case onRequestPermissionResult finishes the job using the saved
 * shareType and callback. Login and logout call UMShareAPI on the UI thread and answer with JSON,
 * and activity results are forwarded to the SDK so flows that return from a platform app can
 * complete.
 */
package com.solvilio.umeng;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.com.selbedex.shop.app.mobile.R;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 友盟分享实现类
 **/
public class UmengPlugin extends CordovaPlugin {
    String TAG = "UmengPlugin";
    /**
     * Host activity captured in initialize; every ShareAction, UMImage and auth call is bound to
     * it.
     */
    private Activity activity;
    /**
     * Callback of the most recent execute call, kept so onRequestPermissionResult can report to
     * the same JavaScript caller after the permission dialog returns.
     */
    private CallbackContext mContext;
    private UMShareAPI mShareAPI;
    /**
     * Loading dialog. Only the shareImageByType listener shows it, but every share outcome
     * dismisses it.
     */
    private ShareLoaing myDialog;
    /**
     * Built by the latest share action and run either directly or after permissions are granted; a
     * newer share call replaces it.
     */
    private ShareAction shareAction;
    /**
     * Action name of the latest share call. It decides whether the deferred run opens the platform
     * panel or shares straight to one platform.
     */
    private String shareType;

    /**
     * Called after the permission request made in execute. Results are read in request order, so
     * index i of grantResults matches permissionsCh[i].
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        boolean isUIThread = Thread.currentThread().getName() == "main";
        Log.e(TAG, "------->" + isUIThread);

        if (mContext == null) {
            return;
        }
        // Stops at the first denied permission and reports its Chinese label as an
        // ILLEGAL_ACCESS_EXCEPTION result, so the pending share never runs.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                LOG.d(TAG, permissionsCh[i] + " Permission Denied!");
                PluginResult result = new PluginResult(
                        PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION, permissionsCh[i]);
                mContext.sendPluginResult(result);
                return;
            }
        }
        // Keeping the callback means this empty OK is not the final answer: the share listener,
        // which holds the same CallbackContext, still reports the outcome later, so the JavaScript
        // success callback can fire twice.
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(true);
        mContext.sendPluginResult(result);
        // SDK UI calls must run on the UI thread. Here "share" opens the multi-platform panel,
        // while the two typed actions share directly to the platform already set.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (shareType.equals("share")) {
                    shareAction.open();
                }
                else if (shareType.equals("shareByType")) {
                    shareAction.share();
                }
                else if (shareType.equals("shareImageByType")) {
                    shareAction.share();
                }
            }
        });
    }

    /**
     * hasPermisssion needs all three of these, and a request always asks for all three at once.
     * The two arrays are read by the same index, so permissions and permissionsCh must stay in the
     * same order and length.
     */
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE};
    String[] permissionsCh = {"读写手机存储", "通过网络或卫星对您的手机定位", "拨打电话"};

    /**
     * Runs once when Cordova loads the plugin, before any execute call; the dialog uses the
     * ProgressHUD style.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        activity = cordova.getActivity();
        mShareAPI = UMShareAPI.get(activity);
        myDialog = new ShareLoaing(cordova.getActivity(), R.style.ProgressHUD);

        // 在注册 U-MENG 的时候添加的id 等信息
        // These read config preferences and default to "" when a key is absent.
        String QQAppkey = preferences.getString("qqAppkey","");
        String QQAppsecret = preferences.getString("qqAppSecret","");
        String wechatAppkey = preferences.getString("wechatAppkey","");
        String wechatAppSecret = preferences.getString("wechatAppSecret","");
        String sinaAppkey = preferences.getString("sinaAppkey","");
        String sinaAppSecret = preferences.getString("sinaAppSecret","");
        // Registers each platform's keys with the SDK before any share or login uses them.
        PlatformConfig.setWeixin(wechatAppkey,wechatAppSecret);
        PlatformConfig.setSinaWeibo(sinaAppkey, sinaAppSecret,"https://sns.whalecloud.com/sina2/callback");
        PlatformConfig.setQQZone(QQAppkey, QQAppsecret);
    }

    /**
     * Entry point for every JavaScript call. Returning true means the action was accepted and its
     * answer will arrive through callbackContext; returning false makes Cordova report the action
     * as invalid.
     */
    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Routes onActivityResult to this plugin, which passes it on to mShareAPI; without this,
        // results from platform apps opened by the SDK would not reach the listeners.
        cordova.setActivityResultCallback(this);

        // Saved for onRequestPermissionResult, which may run after this method has returned.
        this.mContext = callbackContext;
        if ("share".equals(action)) {
            shareType = action;
            // Arguments are positional: 0 title, 1 description, 2 thumbnail image URL, 3 link URL.
            String title = args.getString(0);
            String desc = args.getString(1);
            String url = args.getString(3);

            UMImage image = new UMImage(activity, args.getString(2));// 网络图片


            // Platforms offered in the share panel, in display order.
            SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{

                    SHARE_MEDIA.WEIXIN,
                    SHARE_MEDIA.WEIXIN_CIRCLE,
                    SHARE_MEDIA.SINA,
                    SHARE_MEDIA.QQ,
                    SHARE_MEDIA.QZONE};
            UMWeb web = new UMWeb(url);
            web.setTitle(title);
            web.setDescription(desc);
            web.setThumb(image);
            shareAction = new ShareAction(activity);
            // The web card carries title, description, link and thumbnail; the panel lets the user
            // pick its target.
            shareAction.setDisplayList(displaylist);
            shareAction.withMedia(web);

            // Success and cancel call success, and error calls error, with the lowercased platform name.
            shareAction.setCallback(new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {
                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    Log.e("szss", share_media.toString().toLowerCase());

                    callbackContext.success(share_media.toString().toLowerCase());
                    closeDialog();
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    Log.e(TAG, "onError: " + throwable.toString());
                    Log.e("szss", share_media.toString().toLowerCase());

                    callbackContext.error(share_media.toString().toLowerCase());
                    closeDialog();
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    Log.e("szss", share_media.toString().toLowerCase());

                    callbackContext.success(share_media.toString().toLowerCase());
                    closeDialog();
                }
            });
            // Shares right away only when all three permissions are held; otherwise the share
            // waits for onRequestPermissionResult.
            if (hasPermisssion()) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        shareAction.open();

                    }
                });
            } else {
                // Request code 0 is not checked by onRequestPermissionResult, which relies on
                // shareType instead.
                PermissionHelper.requestPermissions(this, 0, permissions);
            }
            return true;
        }
        else if ("shareByType".equals(action)) {
            shareType = action;
            String title = args.getString(0);
            String desc = args.getString(1);
            String url = args.getString(3);
            // Index 4 picks one of wxsession, wxtimeline, qq, qzone or sina; index 5 decides
            // whether Sina gets a link card.
            String type = args.getString(4);
            boolean sinaLinkCard = args.getBoolean(5);

            // Maps the JavaScript type string to the SDK platform, e.g. "wxtimeline" becomes
            // SHARE_MEDIA.WEIXIN_CIRCLE.
            SHARE_MEDIA platform = null;
            if (type.equals("wxsession")) {
                platform = SHARE_MEDIA.WEIXIN;
            } else if (type.equals("wxtimeline")) {
                platform = SHARE_MEDIA.WEIXIN_CIRCLE;
            } else if (type.equals("qq")) {
                platform = SHARE_MEDIA.QQ;
            } else if (type.equals("qzone")) {
                platform = SHARE_MEDIA.QZONE;
            } else if (type.equals("sina")) {
                platform = SHARE_MEDIA.SINA;
            }
            UMImage image = new UMImage(activity, args.getString(2));// 网络图片
            UMWeb web = new UMWeb(url);
            web.setTitle(title);
            web.setDescription(desc);
            web.setThumb(image);
            shareAction = new ShareAction(activity);
            shareAction.setPlatform(platform);

            // 新浪微博不使用链接卡片时，以文字加图片的形式分享
            if (type.equals("sina") && !sinaLinkCard) {
                // Example: title "Sale", desc "50% off", url "u" gives the text "Sale\r\n50%
                // off\r\nu" posted together with the image alone.
                shareAction.withText(title + "\r\n" + desc + "\r\n" + url);
                shareAction.withMedia(image);
            } else {
                shareAction.withMedia(web);
            }
            // Reports the lowercased platform name; a cancel resolves through success just like a
            // completed share, so JavaScript cannot tell them apart.
            shareAction.setCallback(new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {
                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    Log.e("szss", share_media.toString().toLowerCase());

                    callbackContext.success(share_media.toString().toLowerCase());
                    closeDialog();
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    Log.e(TAG, "onError: " + throwable.toString());
                    Log.e("szss", share_media.toString().toLowerCase());

                    callbackContext.error(share_media.toString().toLowerCase());
                    closeDialog();
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    Log.e("szss", share_media.toString().toLowerCase());

                    callbackContext.success(share_media.toString().toLowerCase());
                    closeDialog();
                }
            });

            // share() posts directly to the one platform set above, without showing the panel.
            if (hasPermisssion()) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        shareAction.share();
                    }
                });
            } else {
                PermissionHelper.requestPermissions(this, 0, permissions);
            }
            return true;
        }
        else if ("shareImageByType".equals(action)) {
            shareType = action;
            // Arguments: 0 image URL, 1 platform type string, mapped the same way as in
            // shareByType.
            String type = args.getString(1);
            SHARE_MEDIA platform = null;
            if (type.equals("wxsession")) {
                platform = SHARE_MEDIA.WEIXIN;
            } else if (type.equals("wxtimeline")) {
                platform = SHARE_MEDIA.WEIXIN_CIRCLE;
            } else if (type.equals("qq")) {
                platform = SHARE_MEDIA.QQ;
            } else if (type.equals("qzone")) {
                platform = SHARE_MEDIA.QZONE;
            } else if (type.equals("sina")) {
                platform = SHARE_MEDIA.SINA;
            }
            UMImage image = new UMImage(activity, args.getString(0));// 网络图片

            shareAction = new ShareAction(activity);

            shareAction.setPlatform(platform);

            shareAction.withMedia(image);

            shareAction.setCallback(new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {
                    // Only this action shows the loading dialog when sharing starts; each outcome
                    // below dismisses it.
                    myDialog.show();
                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    Log.e("szss", share_media.toString().toLowerCase());

                    callbackContext.success(share_media.toString().toLowerCase());
                    closeDialog();
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    Log.e(TAG, "onError: " + throwable.toString());
                    Log.e("szss", share_media.toString().toLowerCase());

                    callbackContext.error(share_media.toString().toLowerCase());
                    closeDialog();
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    Log.e("szss", share_media.toString().toLowerCase());

                    callbackContext.success(share_media.toString().toLowerCase());
                    closeDialog();
                }
            });
            if (hasPermisssion()) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        shareAction.share();
                    }
                });
            } else {
                PermissionHelper.requestPermissions(this, 0, permissions);
            }
            return true;
        }
        else if ("logout".equals(action)) {
            // Accepts "sina", "qq" or "wechat". Any other value returns false before any SDK call,
            // so no callback is sent.
            String platformStr = args.getString(0);
            SHARE_MEDIA platformTemp;

            if (platformStr.equals("sina")) {
                platformTemp = SHARE_MEDIA.SINA;
            } else if (platformStr.equals("qq")) {
                platformTemp = SHARE_MEDIA.QQ;
            } else if (platformStr.equals("wechat")) {
                platformTemp = SHARE_MEDIA.WEIXIN;
            } else {
                return false;
            }
            final SHARE_MEDIA platform = platformTemp;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removes the stored authorization for the platform; the SDK calls back with
                    // one of the outcomes below.
                    mShareAPI.deleteOauth(activity, platform, new UMAuthListener() {
                        @Override
                        public void onStart(SHARE_MEDIA share_media) {
                        }

                        @Override
                        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                            Map<String, String> jsonMap = new HashMap<String, String>();
                            // Success answers {"status":"0"}; error and cancel both answer
                            // {"status":"-1"} through the error callback.
                            jsonMap.put("status", "0");
                            JSONObject json = new JSONObject(jsonMap);
                            callbackContext.success(json);
                        }

                        @Override
                        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                            Map<String, String> jsonMap = new HashMap<String, String>();
                            jsonMap.put("status", "-1");
                            JSONObject json = new JSONObject(jsonMap);
                            callbackContext.error(json);
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media, int i) {
                            Map<String, String> jsonMap = new HashMap<String, String>();
                            jsonMap.put("status", "-1");
                            JSONObject json = new JSONObject(jsonMap);
                            callbackContext.error(json);
                        }
                    });
                }
            });
            return true;
        }
        else if ("login".equals(action)) {
            String platformStr = args.getString(0);
            SHARE_MEDIA platformTemp;

            if (platformStr.equals("sina")) {
                platformTemp = SHARE_MEDIA.SINA;
            } else if (platformStr.equals("qq")) {
                platformTemp = SHARE_MEDIA.QQ;
            } else if (platformStr.equals("wechat")) {
                platformTemp = SHARE_MEDIA.WEIXIN;
            } else {
                return false;
            }
            final SHARE_MEDIA platform = platformTemp;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Authorizes if needed and fetches the user's profile. Runs on the UI thread
                    // because the SDK may start another app or show UI.
                    mShareAPI.getPlatformInfo(activity, platform, new UMAuthListener() {
                        @Override
                        public void onStart(SHARE_MEDIA share_media) {
                        }

                        @Override
                        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                            // Passes the SDK's profile map to JavaScript unchanged as a JSON
                            // object, so its keys are whatever the SDK supplies for that platform.
                            JSONObject json = new JSONObject(map);
                            callbackContext.success(json);
                        }

                        @Override
                        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                            Map<String, String> jsonMap = new HashMap<String, String>();
                            jsonMap.put("status", "-1");
                            // Unlike logout, login errors also carry the throwable's message under
                            // "msg".
                            jsonMap.put("msg", throwable.getMessage());
                            JSONObject json = new JSONObject(jsonMap);
                            callbackContext.error(json);
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media, int i) {
                            Map<String, String> jsonMap = new HashMap<String, String>();
                            jsonMap.put("status", "-1");
                            JSONObject json = new JSONObject(jsonMap);
                            callbackContext.error(json);
                        }
                    });
                }
            });
            return true;
        }
        else if ("checkAppInstalled".equals(action)) {
            String type = args.getString(0);
            boolean isInstalled = false;
            // Only "qq" and "wechat" are checked; the answer is the string "1" or "0", not a
            // boolean.
            if (type.equals("qq")) {
                isInstalled = mShareAPI.isInstall(activity, SHARE_MEDIA.QQ);
            } else if (type.equals("wechat")) {
                isInstalled = mShareAPI.isInstall(activity, SHARE_MEDIA.WEIXIN);
            } else {
                return false;
            }
            callbackContext.success(isInstalled ? "1" : "0");
            return true;
        }
        // Unknown action names fall through to false so Cordova reports them as invalid.
        return false;
    }

    /**
     * True only if every entry of permissions is granted; a single missing one makes execute
     * request all three again.
     */
    @Override
    public boolean hasPermisssion() {
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cordova hook for requesting permissions, using the same three-permission array as
     * hasPermisssion.
     */
    @Override
    public void requestPermissions(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    /**
     * Passes results from activities started by the SDK, such as the QQ or Sina authorization
     * screens, on to UMShareAPI so their listeners fire.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mShareAPI.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Only delegates to CordovaPlugin; nothing here is paused or resumed.
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }

    @Override
    public void onPause(boolean multitasking) {

        super.onPause(multitasking);
    }

    /**
     * Releases the SDK instance obtained in initialize once the plugin is torn down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mShareAPI.release();
    }

    /**
     * Called from every share outcome, including those of actions that never showed the dialog.
     */
    private void closeDialog() {
        if (myDialog != null) {
            myDialog.dismiss();
        }
    }

}
