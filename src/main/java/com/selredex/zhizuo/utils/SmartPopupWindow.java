/*
 * Built through its Builder, then placed next to an anchor view at coordinates worked out from two
 * gravity codes. Showing sets the host activity's window alpha to the chosen value. The dismiss
 * listener set in the constructor puts it back to 1, so the dimming lasts exactly as long as the
 * popup stays open.
 */
package com.selredex.zhizuo.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A PopupWindow placed against an anchor view, dimming the screen behind it while it shows.
 */
public class SmartPopupWindow extends PopupWindow {
    private final Activity activity;
    /**
     * 1 means no dimming; the value takes effect only when showAtAnchorView runs.
     */
    private float alpha = 1f;

    private SmartPopupWindow(Activity activity, View contentView) {
        super(contentView);
        this.activity = activity;
        // A PopupWindow has a single dismiss listener, so calling setOnDismissListener again would
        // replace this one and the screen would stay dimmed.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });
    }

    public static class Builder {
        private final SmartPopupWindow window;

        private Builder(Activity activity, View contentView) {
            window = new SmartPopupWindow(activity, contentView);
        }

        public static Builder build(Activity activity, View contentView) {
            return new Builder(activity, contentView);
        }

        //背景透明度
        public Builder setAlpha(float alpha) {
            window.alpha = alpha;
            return this;
        }

        //外部触摸dismiss
        public Builder setOutsideTouchDismiss(boolean dismiss) {
            // Focusable and outside-touchable, together with a background drawable, let a touch
            // outside close the popup. The drawable is transparent, so the popup looks the same.
            window.setFocusable(dismiss);
            window.setOutsideTouchable(dismiss);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return this;
        }

        public Builder setSize(int width, int height) {
            window.setWidth(width);
            window.setHeight(height);
            return this;
        }

        public SmartPopupWindow createPopupWindow() {
            return window;
        }
    }

    /**
     * vertGravity: 1 above the anchor, 2 below it, 3 top edges aligned, 4 bottom edges aligned,
     * else centred on it; horizGravity: 1 left of it, 2 right of it, 3 left edges aligned,
     * 4 right edges aligned, else centred on it.
     */
    public void showAtAnchorView(View anchor, int vertGravity, int horizGravity) {
        int[] location = new int[2];
        // Top-left corner of the anchor in its window; the x and y below are measured from it.
        anchor.getLocationInWindow(location);
        int width = getWidth();
        int height = getHeight();
        int x;
        int y;
        // Example: with the anchor at y=300 and 100 tall, and a popup 200 tall, code 1 gives 100,
        // 2 gives 400, 3 gives 300, 4 gives 200, and any other code gives 300 + (100 - 200) / 2 =
        // 250.
        switch (vertGravity) {
            case 1: y = location[1] - height; break;
            case 2: y = location[1] + anchor.getHeight(); break;
            case 3: y = location[1]; break;
            case 4: y = location[1] + anchor.getHeight() - height; break;
            default: y = location[1] + (anchor.getHeight() - height) / 2; break;
        }
        switch (horizGravity) {
            case 1: x = location[0] - width; break;
            case 2: x = location[0] + anchor.getWidth(); break;
            case 3: x = location[0]; break;
            case 4: x = location[0] + anchor.getWidth() - width; break;
            default: x = location[0] + (anchor.getWidth() - width) / 2; break;
        }
        setBackgroundAlpha(alpha);
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    private void setBackgroundAlpha(float value) {
        // lp.alpha dims the whole activity window, not just the area behind the popup.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = value;
        activity.getWindow().setAttributes(lp);
    }
}
