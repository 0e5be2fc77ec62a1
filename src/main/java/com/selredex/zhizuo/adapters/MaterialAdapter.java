/*
 * Binds articles to rows with a cover image and a title, and passes each tap to an optional
 * SubClickListener with a fixed word and the row position. The word is chosen at construction: the
 * public constructor uses "msg", and the package-private one lets a subclass choose its own. A
 * cover path not starting with "http" gets the fixed host put in front.
 */
package com.selredex.zhizuo.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selredex.zhizuo.R;
import com.selredex.zhizuo.model.ArticleListbean;

import java.util.List;

/**
 * 素材/模板: cover and title of each article; a tap gives "msg" (SchoolAdapter's: "school").
 */
public class MaterialAdapter extends RecyclerView.Adapter<MaterialAdapter.ViewHolder> {
    private Context context;
    private List<ArticleListbean> list;
    /**
     * Passed unchanged to every tap callback, so one listener can tell which kind of list was
     * tapped.
     */
    private String word;
    private SubClickListener subClickListener;

    public MaterialAdapter(Context context, List<ArticleListbean> list) {
        this(context, list, "msg");
    }

    /**
     * Package-private, so only classes in the adapters package can choose a word other than "msg".
     */
    MaterialAdapter(Context context, List<ArticleListbean> list, String word) {
        this.context = context;
        this.list = list;
        this.word = word;
    }

    public interface SubClickListener {
        void OntopicClickListener(View view, String word, int position);
    }

    public void setsubClickListener(SubClickListener subClickListener) {
        this.subClickListener = subClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_material, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ArticleListbean bean = list.get(position);
        holder.tv_title.setText(bean.title);
        // Example: "/img/a.jpg" gives an index other than 0 and is prefixed with the host; a value
        // starting with http gives 0 and is loaded as is. A null img goes to Glide unchanged.
        if (bean.img != null && bean.img.indexOf("http") != 0) {
            Glide.with(context).load("http://api.example" + bean.img).into(holder.iv_img);
        } else {
            Glide.with(context).load(bean.img).into(holder.iv_img);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subClickListener != null) {
                    // word is read at tap time; position was fixed when the row was bound.
                    subClickListener.OntopicClickListener(v, word, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows.
        return list == null ? 0 : list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_img;
        TextView tv_title;

        ViewHolder(View itemView) {
            super(itemView);
            iv_img = (ImageView) itemView.findViewById(R.id.itemmaterial_img);
            tv_title = (TextView) itemView.findViewById(R.id.itemmaterial_title);
        }
    }
}
