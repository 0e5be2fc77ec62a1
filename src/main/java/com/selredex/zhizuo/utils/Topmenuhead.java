package com.selredex.zhizuo.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selredex.zhizuo.R;

/**
 * The header that the detail and list screens include: back image and title.
 */
public class Topmenuhead {
    public ImageView iv_back;
    public TextView tv_head;

    public Topmenuhead(View root) {
        iv_back = (ImageView) root.findViewById(R.id.item_imageback);
        tv_head = (TextView) root.findViewById(R.id.tv_head);
    }
}
