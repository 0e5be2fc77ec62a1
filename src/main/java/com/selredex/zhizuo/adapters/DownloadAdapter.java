/*
 * Shows the download tasks held by OkDownload and keeps each row current while they run.
 * updateData takes a snapshot of the tasks, registers one ListDownloadListener per task and
 * redraws. Each listener finds its task's row by lookup, then refreshes it or removes it.
 * listeners records every registration so unRegister can take them all off again; updateData calls
 * it first, so a task never carries two of this adapter's listeners.
 */
package com.selredex.zhizuo.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;
import com.selredex.zhizuo.R;
import com.selredex.zhizuo.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的下载: name, progress and state of each download task, kept current by a listener
 * registered on every task shown; unRegister() takes them all off again.
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {
    private Context context;
    /**
     * Row order follows the snapshot taken in updateData. The listeners look positions up here, so
     * a removed task must also leave this list.
     */
    private List<DownloadTask> values = new ArrayList<>();
    /**
     * Keeps registration order and is the only record of which listener belongs to which task.
     */
    private Map<DownloadTask, DownloadListener> listeners = new LinkedHashMap<>();
    /**
     * Built from this instance's hash code, so the listeners of two adapters carry different tags.
     */
    private final String tag = "DownloadAdapter" + hashCode();
    private SubClickListener subClickListener;

    public DownloadAdapter(Context context) {
        this.context = context;
    }

    public interface SubClickListener {
        void OntopicClickListener(View view, String word, int position);
    }

    public void setsubClickListener(SubClickListener subClickListener) {
        this.subClickListener = subClickListener;
    }

    //type 0: 所有任务
    public void updateData(int type) {
        // The old listeners come off before values is replaced, because unRegister walks the map
        // built for the previous snapshot.
        unRegister();
        if (type == 0) {
            // A copy of the task map's values, so tasks added to OkDownload later show only after
            // another updateData. Any other type keeps the current values and re-registers them.
            values = new ArrayList<>(OkDownload.getInstance().getTaskMap().values());
        }
        for (DownloadTask task : values) {
            DownloadListener listener = new ListDownloadListener(tag, task);
            task.register(listener);
            listeners.put(task, listener);
        }
        notifyDataSetChanged();
    }

    public void unRegister() {
        for (Map.Entry<DownloadTask, DownloadListener> entry : listeners.entrySet()) {
            entry.getKey().unRegister(entry.getValue());
        }
        listeners.clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_download, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Progress progress = values.get(position).progress;
        // The name comes from the User stored as extra1 when it has one; otherwise the file name
        // is shown.
        if (progress.extra1 instanceof User && ((User) progress.extra1).name != null) {
            holder.tv_name.setText(((User) progress.extra1).name);
        } else {
            holder.tv_name.setText(progress.fileName);
        }
        // Example: a fraction of 0.456 times 100 is 45.6, and the cast makes it 45, so the bar and
        // the text both read 45%.
        int percent = (int) (progress.fraction * 100);
        holder.pb_progress.setProgress(percent);
        holder.tv_progress.setText(percent + "%");
        // Any status other than these four shows as 等待.
        switch (progress.status) {
            case Progress.LOADING:
                holder.tv_state.setText("下载中");
                break;
            case Progress.PAUSE:
                holder.tv_state.setText("暂停");
                break;
            case Progress.ERROR:
                holder.tv_state.setText("出错");
                break;
            case Progress.FINISH:
                holder.tv_state.setText("已完成");
                break;
            default:
                holder.tv_state.setText("等待");
                break;
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subClickListener != null) {
                    subClickListener.OntopicClickListener(v, "download", position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name, tv_progress, tv_state;
        ProgressBar pb_progress;

        ViewHolder(View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.itemdownload_name);
            pb_progress = (ProgressBar) itemView.findViewById(R.id.itemdownload_progressbar);
            tv_progress = (TextView) itemView.findViewById(R.id.itemdownload_progress);
            tv_state = (TextView) itemView.findViewById(R.id.itemdownload_state);
        }
    }

    //刷新任务所在的那一行
    private class ListDownloadListener extends DownloadListener {
        private final DownloadTask task;

        ListDownloadListener(Object tag, DownloadTask task) {
            super(tag);
            this.task = task;
        }

        private void refresh() {
            // -1 means the task is no longer in values, and then nothing is redrawn.
            int position = values.indexOf(task);
            if (position != -1) {
                notifyItemChanged(position);
            }
        }

        @Override
        public void onStart(Progress progress) {
            refresh();
        }

        @Override
        public void onProgress(Progress progress) {
            refresh();
        }

        @Override
        public void onError(Progress progress) {
            refresh();
        }

        @Override
        public void onFinish(File file, Progress progress) {
            refresh();
        }

        @Override
        public void onRemove(Progress progress) {
            // Removes the row from both values and listeners before notifyItemRemoved, so later
            // rows move up by one. Example: removing index 2 of 5 leaves 4 rows, and the old index
            // 3 becomes 2.
            int position = values.indexOf(task);
            if (position != -1) {
                values.remove(position);
                listeners.remove(task);
                notifyItemRemoved(position);
            }
        }
    }
}
