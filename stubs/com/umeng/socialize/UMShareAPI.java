/*
 * Stand-in for the Umeng social SDK, which no registry here serves: only what this app calls.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * Client apps are started for a result; their answer (result OK with the user info as string
 * extras, cancelled, or another code with the extra "msg") comes back through onActivityResult.
 */
public class UMShareAPI {
    public static final int REQUEST_CODE = 5731;
    private static final UMShareAPI instance = new UMShareAPI();

    private Activity activity;
    private SHARE_MEDIA waiting;
    private UMShareListener shareListener;
    private UMAuthListener authListener;

    /**
     * The context argument is ignored and the one shared instance is returned. The Umeng SDK's get
     * instead uses the context it is given to set itself up.
     */
    public static UMShareAPI get(Context context) {
        return instance;
    }

    /** The user info of a platform signed in to stays with the app until deleteOauth. */
    private static SharedPreferences authorisation(Context context, SHARE_MEDIA platform) {
        return context.getSharedPreferences("umeng_" + platform, Context.MODE_PRIVATE);
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            activity.getPackageManager().getPackageInfo(platform.clientPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        @SuppressWarnings("unchecked")
        Map<String, String> info = (Map<String, String>) authorisation(activity, platform).getAll();
        if (!info.isEmpty()) {
            listener.onComplete(platform, UMAuthListener.ACTION_INFO, info);
        } else if (!start(activity, platform, new Intent(Intent.ACTION_VIEW), null, listener)) {
            listener.onError(platform, UMAuthListener.ACTION_INFO, notInstalled(platform));
        }
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        authorisation(activity, platform).edit().clear().apply();
        listener.onComplete(platform, UMAuthListener.ACTION_DELETE, new HashMap<String, String>());
    }

    /** Starts the platform's client app with the content and the platform's key; false when it is missing. */
    boolean start(Activity activity, SHARE_MEDIA platform, Intent content, UMShareListener share, UMAuthListener auth) {
        if (!isInstall(activity, platform)) {
            return false;
        }
        this.activity = activity;
        waiting = platform;
        shareListener = share;
        authListener = auth;
        content.setPackage(platform.clientPackage).putExtra("appKey", PlatformConfig.appKeys.get(platform.clientPackage));
        activity.startActivityForResult(content, REQUEST_CODE);
        return true;
    }

    static Throwable notInstalled(SHARE_MEDIA platform) {
        return new Throwable(platform.clientPackage + " is not installed");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = this.activity;
        SHARE_MEDIA platform = waiting;
        UMShareListener share = shareListener;
        UMAuthListener auth = authListener;
        if (requestCode != REQUEST_CODE || platform == null) {
            return;
        }
        release();
        if (resultCode == Activity.RESULT_OK && share != null) {
            share.onResult(platform);
        } else if (resultCode == Activity.RESULT_OK) {
            Map<String, String> info = new HashMap<String, String>();
            SharedPreferences.Editor saved = authorisation(activity, platform).edit();
            for (String key : data.getExtras().keySet()) {
                info.put(key, data.getStringExtra(key));
                saved.putString(key, data.getStringExtra(key));
            }
            saved.apply();
            auth.onComplete(platform, UMAuthListener.ACTION_INFO, info);
        } else if (resultCode == Activity.RESULT_CANCELED && share != null) {
            share.onCancel(platform);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            auth.onCancel(platform, UMAuthListener.ACTION_INFO);
        } else if (share != null) {
            share.onError(platform, new Throwable(data.getStringExtra("msg")));
        } else {
            auth.onError(platform, UMAuthListener.ACTION_INFO, new Throwable(data.getStringExtra("msg")));
        }
    }

    /** Drops what is waiting for an answer. */
    public void release() {
        activity = null;
        waiting = null;
        shareListener = null;
        authListener = null;
    }
}
