package com.selredex.zhizuo.adapters;

import android.content.Context;

import com.selredex.zhizuo.model.ArticleListbean;

import java.util.List;

/**
 * 学堂: cover and title of each video, shown as MaterialAdapter shows them; a tap gives "school".
 */
public class SchoolAdapter extends MaterialAdapter {

    public SchoolAdapter(Context context, List<ArticleListbean> list) {
        super(context, list, "school");
    }
}
