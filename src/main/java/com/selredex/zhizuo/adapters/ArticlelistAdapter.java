/*
 * Binds sub-categories to rows showing a name and an icon, and passes each tap to an optional
 * SubClickListener with the word "dj" and the row's position. The icon source depends on img: a
 * string of digits is a local drawable id, a value not starting with "http" is loaded by Glide
 * from the fixed host, and anything else goes to Glide unchanged.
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
import com.selredex.zhizuo.model.SubCatListbean;

import java.util.List;

/**
 * 首页分类: icon and name of each sub-category; a tap gives "dj".
 */
public class ArticlelistAdapter extends RecyclerView.Adapter<ArticlelistAdapter.ViewHolder> {
    private Context context;
    private List<SubCatListbean> list;
    private SubClickListener subClickListener;

    public ArticlelistAdapter(Context context, List<SubCatListbean> list) {
        this.context = context;
        this.list = list;
    }

    public interface SubClickListener {
        void OntopicClickListener(View view, String word, int position);
    }

    public void setsubClickListener(SubClickListener subClickListener) {
        this.subClickListener = subClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_articlelist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        SubCatListbean bean = list.get(position);
        holder.tv_name.setText(bean.cat_name);
        // Example: "123" matches \d+ and is used as a resource id; "/upload/a.png" does not start
        // with "http", so the host is put in front; a value starting with http is loaded as is. A
        // null img fails both checks and reaches Glide as null.
        if (bean.img != null && bean.img.matches("\\d+")) {
            //本地图片(资源id)
            holder.iv_img.setImageResource(Integer.parseInt(bean.img));
        } else if (bean.img != null && bean.img.indexOf("http") != 0) {
            Glide.with(context).load("http://api.example" + bean.img).into(holder.iv_img);
        } else {
            Glide.with(context).load(bean.img).into(holder.iv_img);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subClickListener != null) {
                    // The position is fixed when the row is bound, but the listener is read at tap
                    // time, so a listener set after binding still gets taps.
                    subClickListener.OntopicClickListener(v, "dj", position);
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
        TextView tv_name;

        ViewHolder(View itemView) {
            super(itemView);
            iv_img = (ImageView) itemView.findViewById(R.id.itemarticlelist_img);
            tv_name = (TextView) itemView.findViewById(R.id.itemarticlelist_name);
        }
    }
}
