/*
 * Stand-in for the Umeng social SDK, which no registry here serves: only what this app calls.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.UMShareAPI;

/**
 * WeChat answers by starting this activity, the result code in the extra "resultCode" and the
 * rest of the answer beside it; the answer goes to UMShareAPI as an activity result would.
 */
public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = getIntent();
        // Reads a plain extra here; the real WXCallbackActivity takes WeChat SDK responses.
        int resultCode = answer.getIntExtra("resultCode", RESULT_CANCELED);
        answer.removeExtra("resultCode");
        UMShareAPI.get(this).onActivityResult(UMShareAPI.REQUEST_CODE, resultCode, answer);
        finish();
    }
}
