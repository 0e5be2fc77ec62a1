/*
 * Lists OkDownload's download tasks through DownloadAdapter in a vertical RecyclerView and reloads
 * that list on every resume. The activity registers as an all-tasks-end listener on the shared
 * OkDownload instance, with an empty callback, and removes itself on destroy.
 */
package com.selredex.zhizuo.activitys;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.lzy.okserver.OkDownload;
import com.lzy.okserver.task.XExecutor;
import com.selredex.zhizuo.BaseActivity;
import com.selredex.zhizuo.R;
import com.selredex.zhizuo.adapters.DownloadAdapter;

public class NewdownloadActivity extends BaseActivity implements XExecutor.OnAllTaskEndListener {
    private RecyclerView recyclerView;
    private DownloadAdapter adapter;
    private OkDownload okDownload;
    private LinearLayout ly_back;
    @Override
    public void initView() {
        setStatusBar(Color.parseColor("#1B346C"));
        recyclerView=findViewById(R.id.download_recyclerview);
        ly_back=findViewById(R.id.newdownload_lyback);
        ly_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initData() {
        okDownload= OkDownload.getInstance();
        adapter=new DownloadAdapter(this);
        adapter.updateData(0);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // OkDownload is a single shared instance that outlives this screen, so onDestroy must
        // remove this listener again.
        okDownload.addOnAllTaskEndListener(this);
        adapter.setsubClickListener(new DownloadAdapter.SubClickListener() {
            @Override
            public void OntopicClickListener(View view, String msg, int position) {
            }
        });
    }

    @Override
    public int intiLayout() {
        return R.layout.activity_newdownload;
    }

    @Override
    public void onAllTaskEnd() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        okDownload.removeOnAllTaskEndListener(this);
        adapter.unRegister();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up tasks that were added, removed or finished while another screen
        // was in front.
        adapter.updateData(0);
        adapter.notifyDataSetChanged();
    }
}
