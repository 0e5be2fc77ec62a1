/*
 * Shows a two-column grid of articles filtered by the intent extras "seek" and "catid", requesting
 * six per page. Pull-to-refresh clears the list and starts again at page 1, and load-more asks for
 * the next page. Each successful reply stores its items in articlist and sends message 1 to
 * mHandler, which then builds or extends the grid. Tapping an item opens PptmsgActivity with that
 * article's id.
 */
package com.selredex.zhizuo.activitys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.selredex.zhizuo.BaseActivity;
import com.selredex.zhizuo.R;
import com.selredex.zhizuo.adapters.MaterialAdapter;
import com.selredex.zhizuo.model.ArticleListbean;
import com.selredex.zhizuo.model.ArticleListinfo;
import com.selredex.zhizuo.utils.BaseResponseBean;
import com.selredex.zhizuo.utils.RecyclerViewSpacesItemDecoration;
import com.selredex.zhizuo.utils.Topmenuhead;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class PptlistActivity extends BaseActivity implements View.OnClickListener {
    private MaterialAdapter materialAdapter;
    /**
     * Holds only the items from the most recent reply.
     */
    public List<ArticleListbean> articlist;
    private RecyclerView recyclerView;
    private SmartRefreshLayout smartRefreshLayout;
    /**
     * The next page to request; while it is 1, the next reply rebuilds the adapter.
     */
    private int PAGE=1;
    public List<ArticleListbean> allarticlist=new ArrayList<>();
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Page 1 builds a new adapter and layout manager over allarticlist; later pages are
            // appended to it where the grid stands. Example: after a refresh PAGE is 1; the first
            // reply sets PAGE to 2 with 6 items held, and the next load-more sends p=2 and leaves
            // PAGE at 3 with 12 items.
            if (msg.what==1){
                // This branch relies on an earlier page-1 reply having created materialAdapter.
                // Example: with 12 items held after adding 6 new ones, the insert starts at
                // position 6 and covers 6 items.
                if (PAGE!=1){
                    PAGE++;
                    allarticlist.addAll(articlist);
                    materialAdapter.notifyItemRangeInserted(allarticlist.size()-articlist.size(),articlist.size());
                }else{
                    // allarticlist holds every page loaded so far; click positions index into it.
                    PAGE++;
                    allarticlist.addAll(articlist);
                    materialAdapter=new MaterialAdapter(PptlistActivity.this,allarticlist);
                    GridLayoutManager manager = new GridLayoutManager(PptlistActivity.this, 2);
                    manager.setOrientation(GridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(manager);
                    recyclerView.setAdapter(materialAdapter);
                    materialAdapter.setsubClickListener(new MaterialAdapter.SubClickListener() {
                        @Override
                        public void OntopicClickListener(View view, String msg, int position) {
                            // Only the "msg" event opens the detail page; any other string from
                            // the adapter is ignored.
                            if (msg.equals("msg")){
                                Intent intent=new Intent(PptlistActivity.this,PptmsgActivity.class);
                                intent.putExtra("type","1");
                                intent.putExtra("articleid",allarticlist.get(position).article_id);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }

        }
    };

    @Override
    public void initView() {
        // The header title comes from the "name" extra, and its back arrow is handled by onClick
        // below.
        Topmenuhead topmenuhead = new Topmenuhead(getWindow().getDecorView());
        topmenuhead.iv_back.setOnClickListener(this);
        topmenuhead.tv_head.setText(getIntent().getStringExtra("name"));
        recyclerView=findViewById(R.id.pptlist_recyclerview);
        smartRefreshLayout=findViewById(R.id.refresh_layout);
        // Added once here rather than in the handler, so rebuilding the adapter on a refresh does
        // not stack the spacing.
        RecyclerViewSpacesItemDecoration decoration = new RecyclerViewSpacesItemDecoration(8, 8, 8, 8);//设置item间距
        recyclerView.addItemDecoration(decoration);
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Cleared together with the PAGE reset so the next page-1 response starts the
                // combined list afresh; the grid shows it at once.
                allarticlist.clear();
                if (materialAdapter!=null){
                    materialAdapter.notifyDataSetChanged();
                }
                PAGE=1;
                postgetartlist("http://api.example/app.php?c=Article&a=getArticleList");
            }
        });
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Sends the current PAGE, which the handler has already moved past the last page
                // received.
                postgetartlist("http://api.example/app.php?c=Article&a=getArticleList");
            }
        });
    }

    @Override
    public void initData() {
        postgetartlist("http://api.example/app.php?c=Article&a=getArticleList");
    }

    @Override
    public int intiLayout() {
        return R.layout.activity_pptlist;
    }
    private void postgetartlist(String url) {
        OkGo.<String>post(url)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT)
                .params("search",getIntent().getStringExtra("seek"))
                .params("cat_id",getIntent().getStringExtra("catid"))
                .params("p",PAGE)
                .params("per","6")
                .execute(new StringCallback() {
                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);
                        // A progress dialog is used only when the layout has no refresh view;
                        // otherwise the refresh layout shows its own indicator.
                        if (smartRefreshLayout==null){
                            showProgress();
                        }
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        BaseResponseBean returnData = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                        // On any other code PAGE is left unchanged, so the next load-more asks for
                        // the same page again.
                        if (returnData.getCode().equals("0")) {
                            Log.e("hoem", response.body());
                            ArticleListinfo info = returnData.parseObject(ArticleListinfo.class);
                            articlist = info.list;
                            Message message=Message.obtain();
                            message.what=1;
                            mHandler.sendMessage(message);
                        } else {
                            Toast.makeText(PptlistActivity.this, returnData.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Both indicators are ended because the same request serves both refresh
                        // and load-more.
                        if (smartRefreshLayout!=null) {
                            smartRefreshLayout.finishRefresh();
                            smartRefreshLayout.finishLoadMore();
                        }else{
                            hideProgress();
                        }

                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a queued page message so the handler does not touch the list after the activity is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        // Finishes on a click from the view with id item_imageback; in initView this activity is
        // registered only on the header's back view.
        if (v.getId() == R.id.item_imageback) {
            finish();
        }
    }
}
