/*
 * A title-less dialog built from dialog_zdy that fills a title, a message and two button words,
 * and hands the taps to the caller's listeners. It attaches no dismiss of its own, so each
 * listener decides whether the dialog closes.
 */
package com.selredex.zhizuo.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selredex.zhizuo.R;

/**
 * 自定义提示框: title, message, a cancel and an ok button. An empty title hides the title.
 */
public class ZDYDialog extends Dialog {

    public ZDYDialog(Context context, String title, String message,
                     View.OnClickListener cancelListener, View.OnClickListener okListener) {
        this(context, title, message, "取消", cancelListener, "确定", okListener);
    }

    public ZDYDialog(Context context, String title, String message,
                     String cancelWord, View.OnClickListener cancelListener,
                     String okWord, View.OnClickListener okListener) {
        super(context);
        // This must run before setContentView, because Android throws when a window feature is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_zdy);
        TextView tv_title = (TextView) findViewById(R.id.zdydialog_title);
        TextView tv_message = (TextView) findViewById(R.id.zdydialog_message);
        TextView tv_cancel = (TextView) findViewById(R.id.zdydialog_cancel);
        TextView tv_ok = (TextView) findViewById(R.id.zdydialog_ok);
        // A null title is treated the same as an empty one.
        if (title == null || title.equals("")) {
            tv_title.setVisibility(View.GONE);
        } else {
            tv_title.setText(title);
        }
        tv_message.setText(message);
        tv_cancel.setText(cancelWord);
        tv_ok.setText(okWord);
        tv_cancel.setOnClickListener(cancelListener);
        tv_ok.setOnClickListener(okListener);
    }
}
