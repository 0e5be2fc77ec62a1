/*
 * Shows a paged list of help articles with pull-to-refresh and load-more, plus two links that open
 * single articles in HelpmsgActivity. Every fetch goes through postgetartlist, which posts the
 * current PAGE. On a code "0" reply it stores that page in articlist and sends message 1 to
 * mHandler. The handler runs on the main thread and appends the page to allarticlist. It then
 * builds the adapter for page 1 or notifies the insert for later pages, and advances PAGE. Refresh
 * clears the list and resets PAGE to 1, so the next reply rebuilds the adapter.
 */
package com.selredex.zhizuo.activitys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;
import com.selredex.zhizuo.BaseActivity;
import com.selredex.zhizuo.R;
import com.selredex.zhizuo.adapters.CommdityAdapter;
import com.selredex.zhizuo.model.ArticleListbean;
import com.selredex.zhizuo.model.ArticleListinfo;
import com.selredex.zhizuo.utils.BaseResponseBean;
import com.selredex.zhizuo.utils.Topmenuhead;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class CommonproblemsActivity extends BaseActivity {
    private RecyclerView recyclerView;
    CommdityAdapter commdityAdapter;
    public List<ArticleListbean> articlist;
    private TextView tv_yhxy,tv_yszc;
    SmartRefreshLayout smartRefreshLayout;
    /**
     * PAGE is the next page to request, and it starts at 1. It advances only when a page is added
     * in the handler, so a failed or error reply leaves it unchanged and the next load asks for
     * the same page.
     */
    private int PAGE = 1;
    /**
     * The adapter is built on this same list, so every change to it has to be followed by a notify
     * call on commdityAdapter.
     */
    public List<ArticleListbean> allarticlist = new ArrayList<>();

    @Override
    public int intiLayout() {
        return R.layout.activity_commonproblems;
    }

    @Override
    public void initView() {
        Topmenuhead topmenuhead = new Topmenuhead(getWindow().getDecorView());
        topmenuhead.tv_head.setText("常见问题");
        topmenuhead.iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.commonproblems_recy);
        smartRefreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);//刷新加载
        tv_yhxy = (TextView) findViewById(R.id.itemdialog_tvfwtk);
        tv_yszc = (TextView) findViewById(R.id.itemdialog_tvyszc);
        tv_yhxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommonproblemsActivity.this, HelpmsgActivity.class);
                intent.putExtra("title","服务条款");
                // The id extra becomes the article_id that HelpmsgActivity posts.
                intent.putExtra("id","9730");
                startActivity(intent);
            }
        });
        tv_yszc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommonproblemsActivity.this, HelpmsgActivity.class);
                intent.putExtra("title","隐私政策");
                intent.putExtra("id","9729");
                startActivity(intent);
            }
        });
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                // The list is cleared and the adapter notified before PAGE is reset, so that the
                // view does not show removed rows while the page 1 request is pending.
                allarticlist.clear();
                if (commdityAdapter != null) {
                    commdityAdapter.notifyDataSetChanged();
                }
                PAGE = 1;
                postgetartlist("http://api.example/app.php?c=Article&a=getArticleList");
            }
        });
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Load-more uses the already advanced PAGE; for example, after the first load PAGE
                // is 2, so this asks for page 2.
                postgetartlist("http://api.example/app.php?c=Article&a=getArticleList");
            }
        });

    }

    @Override
    public void initData() {
        postgetartlist("http://api.example/app.php?c=Article&a=getArticleList");
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // For page 1 the adapter and layout manager are created, which also happens
                    // after each refresh. Later pages are appended to the existing adapter. Each
                    // branch increments PAGE after a page is added.
                    if(PAGE!=1){
                        PAGE++;
                        allarticlist.addAll(articlist);
                        // Example: with 12 items already shown and 12 new ones, allarticlist grows
                        // to 24 and the insert is reported at position 12 with a count of 12.
                        commdityAdapter.notifyItemRangeInserted(allarticlist.size() - articlist.size(), articlist.size());
                    }else{
                        PAGE++;
                        allarticlist.addAll(articlist);
                        commdityAdapter = new CommdityAdapter(CommonproblemsActivity.this,allarticlist);
                        LinearLayoutManager manager = new LinearLayoutManager(CommonproblemsActivity.this);
                        manager.setOrientation(LinearLayoutManager.VERTICAL);
                        recyclerView.setLayoutManager(manager);
                        recyclerView.setAdapter(commdityAdapter);
                    }

                    break;
            }
        }
    };

    private void postgetartlist(String url) {
        // Asks for category 15 with 12 items per page, and p is the current PAGE value.
        PostRequest<String> request = OkGo.<String>post(url)//
                .tag(this)//
                .params("cat_id","15")
                .params("p",PAGE)
                .params("per","12")
                .cacheMode(CacheMode.DEFAULT);//
        request.execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(Response<String> response) {
                BaseResponseBean baseResponseBean = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                // Any code other than "0" only shows the server message and does not change
                // articlist or PAGE.
                if (baseResponseBean.getCode().equals("0")) {
                    Log.e("hoem", response.body());
                    ArticleListinfo articleListinfo = baseResponseBean.parseObject(ArticleListinfo.class);
                    articlist = articleListinfo.list;
                    // The page is handed to the main thread through mHandler, which is where the
                    // list and adapter are changed.
                    Message msg = Message.obtain();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                } else {
                    //后台自定义的code码对应的提示
                    Toast.makeText(CommonproblemsActivity.this, baseResponseBean.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish ends both the refresh and load-more indicators after every request,
                // whether it succeeded or not.
                if (smartRefreshLayout != null) {
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped so the handler does not touch the list or views after the
        // activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
