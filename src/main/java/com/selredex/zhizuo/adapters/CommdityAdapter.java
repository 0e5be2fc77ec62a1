/*
 * Lists help articles by title. A tap starts HelpmsgActivity directly, with the article's title
 * and id in the extras "title" and "id". Unlike the other adapters it takes no click listener, so
 * the target screen is set here.
 */
package com.selredex.zhizuo.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selredex.zhizuo.R;
import com.selredex.zhizuo.activitys.HelpmsgActivity;
import com.selredex.zhizuo.model.ArticleListbean;

import java.util.List;

/**
 * 常见问题: one title a row; a tap opens the article in HelpmsgActivity.
 */
public class CommdityAdapter extends RecyclerView.Adapter<CommdityAdapter.ViewHolder> {
    private Context context;
    private List<ArticleListbean> list;

    public CommdityAdapter(Context context, List<ArticleListbean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_commdity, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so that each row's click listener captures its own bean; the extras come from that
        // bean, not from the position.
        final ArticleListbean bean = list.get(position);
        holder.tv_title.setText(bean.title);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HelpmsgActivity.class);
                intent.putExtra("title", bean.title);
                intent.putExtra("id", bean.article_id);
                // The intent has no FLAG_ACTIVITY_NEW_TASK, so this works as written when context
                // is an Activity.
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows.
        return list == null ? 0 : list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;

        ViewHolder(View itemView) {
            super(itemView);
            tv_title = (TextView) itemView.findViewById(R.id.itemcommdity_title);
        }
    }
}
