/*
 * Dialog whose content is the umshare_loading layout. Each of the three constructors hands its
 * arguments to Dialog and then inflates that layout, so instances differ only in theme and cancel
 * settings.
 */
package com.solvilio.umeng;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import cn.com.selbedex.shop.app.mobile.R;

/**
 * 自定义 加载动画
 */
public class ShareLoaing extends Dialog {
    public ShareLoaing(Context context) {
        super(context);
        Init(context);
    }


    public ShareLoaing(Context context, int theme) {
        super(context, theme);
        Init(context);
    }


    protected ShareLoaing(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        Init(context);
    }


    private void Init(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.umshare_loading, null);
        setContentView(v);
    }
}
