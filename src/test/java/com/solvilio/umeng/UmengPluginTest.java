/*
 * Runs UmengPlugin through Cordova's real JavaScript bridge inside Robolectric, with UMShareAPI
 * answering each share or sign-in by starting the client app for a result. Each test calls exec as
 * cordova.exec would, then plays the client app's part: it takes the intent that was started and
 * answers it with receiveResult or through WXEntryActivity. It then reads the plugin's answers
 * from the bridge queue, decoded down to status and payload so expected answers fit in short
 * strings. Installed client apps and permission prompts are faked through Robolectric shadows, and
 * startApp must run first because exec and answers need its bridge and secret.
 */
package com.solvilio.umeng;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import cn.com.selbedex.shop.app.mobile.MainActivity;
import cn.com.selbedex.shop.app.mobile.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UmengPluginTest {
    /**
     * The page address given to the page events and the gap_init prompt; the prompt's origin must
     * be one Cordova grants bridge access, as the app's own asset page is.
     */
    private static final String URL = "file:///android_asset/www/index.html";
    /**
     * In the order the plugin asks for them; answerPermissions asserts this order, and its results
     * line up with it, so {0, -1, -1} grants only WRITE_EXTERNAL_STORAGE.
     */
    private static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, CALL_PHONE};
    private static final String IMAGE = "https://shop.example/thumb.png";
    private static final String LINK = "https://shop.example/item/7";
    /**
     * Cordova's answer when the plugin declines an action: F for failure, keep-callback 0, status
     * 7 and the string "Invalid action".
     */
    private static final List<String> INVALID_ACTION = Arrays.asList("F07 sInvalid action");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ExposedJsApi bridge;
    /**
     * The bridge secret from the gap_init prompt; exec and retrieveJsMessages reject calls made
     * with any other value.
     */
    private int secret;

    /** Starts MainActivity and opens Cordova's bridge as cordova.js does on page load. */
    @Before
    public void startApp() throws Exception {
        // Granted up front so most tests never see a permission request;
        // aShareWaitsForAllThreePermissions denies them again for its own run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // CordovaActivity gives its web view the id 100.
        WebView view = activity.findViewById(100);
        ShadowWebView web = shadowOf(view);
        // A page start resets Cordova's bridge, so it must come before the gap_init prompt or the
        // secret taken would be dropped.
        web.getWebViewClient().onPageStarted(view, URL, null);
        web.getWebViewClient().onPageFinished(view, URL);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The gap_init prompt is how cordova.js opens the bridge; the prompt's result string is
        // the secret.
        web.getWebChromeClient().onJsPrompt(view, URL, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        // The object cordova.js reaches as _cordovaNative; its exec and retrieveJsMessages hand
        // back the queued answers as one encoded string.
        bridge = (ExposedJsApi) web.getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec(ok, fail, "UmengPlugin", action, args): the answers sent while it ran. */
    private List<String> exec(String action, Object... args) throws Exception {
        // The arguments become the JSON array cordova.exec would send, and UmengPlugin1 is the
        // callback id that decode strips again; answers sent during the call come back here, later
        // ones only through answers().
        return decode(bridge.exec(secret, "UmengPlugin", action, "UmengPlugin1", new JSONArray(args).toString()));
    }

    /** The answers sent since, each as status and payload ("S01 sqq": success, the string "qq"). */
    private List<String> answers() throws Exception {
        // In each answer the first letter is S or F, the next digit the keep-callback flag and the
        // rest before the space Cordova's status, so "S11 sOK" is a success that keeps its
        // callback for a later answer and F09 is status 9, an error.
        return decode(bridge.retrieveJsMessages(secret, false));
    }

    private static List<String> decode(String messages) {
        List<String> answers = new ArrayList<>();
        // Each message is its length, a space and its text: for "19 S01 UmengPlugin1 sqq", space
        // is 2, end is 3 + 19 = 22 and the kept text is "S01 sqq"; the loop condition turns a null
        // string into an empty list.
        for (int at = 0; messages != null && at < messages.length(); ) {
            int space = messages.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(messages.substring(at, space));
            answers.add(messages.substring(space + 1, end).replace(" UmengPlugin1 ", " "));
            at = end;
        }
        return answers;
    }

    private void install(String... clientApps) {
        for (String clientApp : clientApps) {
            PackageInfo info = new PackageInfo();
            info.packageName = clientApp;
            // Only packages installed in the shadow package manager are found by
            // UMShareAPI.isInstall, so tests that install nothing see every client app as missing.
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
    }

    private Intent nextStarted() {
        // Takes the started intent off Robolectric's list, so each call sees the next one; a later
        // answer must use the intent taken here.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void answer(Intent clientApp, int resultCode, Intent data) {
        // Robolectric delivers the result to the activity under the request code the intent was
        // started with, as returning from the client app would.
        shadowOf(activity).receiveResult(clientApp, resultCode, data);
    }

    /** Answers the permission request that was started, as the system's dialog does. */
    private void answerPermissions(int... results) {
        Intent request = nextStarted();
        assertArrayEquals(PERMISSIONS, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Results use PackageManager's codes, 0 for granted and -1 for denied, one per entry of
        // PERMISSIONS.
        answer(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void startCreatesThePluginWithTheKeysFromConfig() throws Exception {
        install("com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo");
        String[][] keys = {{"wxsession", "WECHAT_APP_ID"}, {"qq", "QQ_APP_ID"}, {"sina", "SINA_APP_KEY"}};
        for (String[] key : keys) {
            exec("shareByType", "Title", "Description", IMAGE, LINK, key[0], true);
            // UMShareAPI.start puts the key PlatformConfig holds for the client app's package into
            // appKey, so each value is what the plugin registered for that platform.
            assertEquals(key[1], nextStarted().getStringExtra("appKey"));
        }
    }

    @Test
    public void shareOffersTheBoardAndSendsTheLinkToThePickedPlatform() throws Exception {
        install("com.tencent.mobileqq");
        // The share only opens the board, so exec comes back before any answer.
        assertEquals(Arrays.asList(), exec("share", "Title", "Description", IMAGE, LINK));
        ShadowAlertDialog board = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The board lists SHARE_MEDIA names in the order the plugin gives them; item 3 is QQ.
        assertArrayEquals(new String[]{"WEIXIN", "WEIXIN_CIRCLE", "SINA", "QQ", "QZONE"}, board.getItems());
        board.clickOnItem(3);
        Intent clientApp = nextStarted();
        assertEquals("com.tencent.mobileqq", clientApp.getPackage());
        assertEquals(LINK, clientApp.getStringExtra("link"));
        assertEquals("Title", clientApp.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Description", clientApp.getStringExtra("description"));
        assertEquals(IMAGE, clientApp.getStringExtra("image"));
        answer(clientApp, Activity.RESULT_OK, null);
        // A finished share answers the platform's name in lower case, as a string.
        assertEquals(Arrays.asList("S01 sqq"), answers());
    }

    @Test
    public void shareByTypeGoesStraightToEachPlatform() throws Exception {
        install("com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo");
        // Each row holds the type passed to shareByType, the name the answer carries and the
        // client app that must be started; both WeChat types share one app, as do both QQ types.
        String[][] types = {{"wxsession", "weixin", "com.tencent.mm"}, {"wxtimeline", "weixin_circle", "com.tencent.mm"},
                {"qq", "qq", "com.tencent.mobileqq"}, {"qzone", "qzone", "com.tencent.mobileqq"}, {"sina", "sina", "com.sina.weibo"}};
        for (String[] type : types) {
            exec("shareByType", "Title", "Description", IMAGE, LINK, type[0], true);
            Intent clientApp = nextStarted();
            assertEquals(type[2], clientApp.getPackage());
            assertEquals(LINK, clientApp.getStringExtra("link"));
            answer(clientApp, Activity.RESULT_OK, null);
            // answers() drains the queue, so the next round sees only its own answer.
            assertEquals(Arrays.asList("S01 s" + type[1]), answers());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With false the content is plain text, title, description and link joined by CRLF, plus
        // the image and no link card.
        exec("shareByType", "Title", "Description", IMAGE, LINK, "sina", false);
        Intent sina = nextStarted();
        assertEquals("Title\r\nDescription\r\n" + LINK, sina.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(IMAGE, sina.getStringExtra("image"));
        assertNull(sina.getStringExtra("link"));
    }

    @Test
    public void shareImageByTypeSendsTheImageBehindTheLoadingDialog() throws Exception {
        install("com.tencent.mm");
        exec("shareImageByType", IMAGE, "wxtimeline");
        // The loading dialog shows while the client app is open and is gone once it answers.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ShareLoaing);
        assertTrue(loading.isShowing());
        Intent clientApp = nextStarted();
        assertEquals(IMAGE, clientApp.getStringExtra("image"));
        assertNull(clientApp.getStringExtra("link"));
        // A cancelled share is still answered as success with the platform's name, the same as
        // RESULT_OK.
        answer(clientApp, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("S01 sweixin_circle"), answers());
        assertFalse(loading.isShowing());
    }

    @Test
    public void aMissingClientAppAnswersAnErrorWithThePlatformName() throws Exception {
        // With no client app installed the error comes back inside exec, status 9 with the
        // platform name, and the loading dialog is already dismissed.
        assertEquals(Arrays.asList("F09 ssina"), exec("shareImageByType", IMAGE, "sina"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("F09 sqq"), exec("shareByType", "Title", "Description", IMAGE, LINK, "qq", true));
        // From the board the error comes only once an item is picked; item 4 is QZONE.
        exec("share", "Title", "Description", IMAGE, LINK);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals(Arrays.asList("F09 sqzone"), answers());
        // No client app was started in any of the three cases.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aShareWaitsForAllThreePermissions() throws Exception {
        // Overrides the grant from startApp, so every share first asks for all three permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        install("com.tencent.mm", "com.tencent.mobileqq");

        exec("shareByType", "Title", "Description", IMAGE, LINK, "qq", true);
        // Storage granted, location and phone denied: the share fails with status 3 and the
        // plugin's text for ACCESS_FINE_LOCATION, the first denied one, and nothing is started.
        answerPermissions(0, -1, -1);
        assertEquals(Arrays.asList("F03 s通过网络或卫星对您的手机定位"), answers());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        exec("share", "Title", "Description", IMAGE, LINK);
        // No board until the permissions are answered.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        answerPermissions(0, 0, 0);
        // Granting all gives an OK answer that keeps its callback (S11), so the same callback
        // later carries the share's outcome.
        assertEquals(Arrays.asList("S11 sOK"), answers());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Answering the earlier request did not change the shadow's denial, so this share asks
        // again before starting WeChat.
        exec("shareImageByType", IMAGE, "wxsession");
        answerPermissions(0, 0, 0);
        Intent clientApp = nextStarted();
        assertEquals(IMAGE, clientApp.getStringExtra("image"));
        answer(clientApp, Activity.RESULT_OK, null);
        // Both answers wait in the queue until read here: the kept OK, then the share's result.
        assertEquals(Arrays.asList("S11 sOK", "S01 sweixin"), answers());
    }

    @Test
    public void loginAnswersTheUserInfoOrStatusMinusOne() throws Exception {
        install("com.tencent.mobileqq", "com.sina.weibo");
        exec("login", "qq");
        answer(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("uid", "42"));
        // A sign-in answers the client app's string extras as a JSON object, with no s prefix
        // since the payload is not a string.
        assertEquals(Arrays.asList("S01 {\"uid\":\"42\"}"), answers());

        exec("login", "sina");
        answer(nextStarted(), Activity.RESULT_CANCELED, null);
        // A cancelled sign-in fails with status 9 and only a status of -1.
        assertEquals(Arrays.asList("F09 {\"status\":\"-1\"}"), answers());

        // Without WeChat installed the error also carries the not-installed message; login takes
        // qq, sina and wechat and declines weibo.
        assertEquals(Arrays.asList("F09 {\"msg\":\"com.tencent.mm is not installed\",\"status\":\"-1\"}"),
                exec("login", "wechat"));
        assertEquals(INVALID_ACTION, exec("login", "weibo"));
    }

    @Test
    public void logoutForgetsTheAuthorisation() throws Exception {
        install("com.tencent.mobileqq");
        exec("login", "qq");
        answer(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("uid", "42"));
        assertEquals(Arrays.asList("S01 {\"uid\":\"42\"}"), answers());
        // The user info kept from the first sign-in answers the second login at once, without
        // starting QQ.
        assertEquals(Arrays.asList("S01 {\"uid\":\"42\"}"), exec("login", "qq"));

        assertEquals(INVALID_ACTION, exec("logout", "weibo"));
        // logout answers status 0 and clears the kept info, so the next login starts QQ again.
        assertEquals(Arrays.asList("S01 {\"status\":\"0\"}"), exec("logout", "qq"));
        exec("login", "qq");
        assertEquals("com.tencent.mobileqq", nextStarted().getPackage());
    }

    @Test
    public void checkAppInstalledAnswersOneOrZero() throws Exception {
        install("com.tencent.mobileqq");
        // Installed or not comes back as the string 1 or 0; checkAppInstalled knows qq and wechat
        // but declines sina, and an unknown action gets the same Cordova answer.
        assertEquals(Arrays.asList("S01 s1"), exec("checkAppInstalled", "qq"));
        assertEquals(Arrays.asList("S01 s0"), exec("checkAppInstalled", "wechat"));
        assertEquals(INVALID_ACTION, exec("checkAppInstalled", "sina"));
        assertEquals(INVALID_ACTION, exec("shareToMoon"));
    }

    @Test
    public void weChatAnswersThroughWXEntryActivity() throws Exception {
        install("com.tencent.mm");
        exec("shareByType", "Title", "Description", IMAGE, LINK, "wxsession", true);
        // WeChat answers by starting WXEntryActivity with the result code as an extra, not through
        // an activity result.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("resultCode", Activity.RESULT_OK)).setup();
        assertEquals(Arrays.asList("S01 sweixin"), answers());
    }

    @Test
    public void destroyingTheActivityReleasesUMShareAPI() throws Exception {
        install("com.tencent.mm");
        exec("shareByType", "Title", "Description", IMAGE, LINK, "wxsession", true);
        // After destroy the share no longer waits in UMShareAPI, so the WeChat answer below is
        // dropped and nothing is queued.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("resultCode", Activity.RESULT_OK)).setup();
        assertEquals(Arrays.asList(), answers());
    }
}
