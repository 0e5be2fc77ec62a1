/*
 * Shows articles from a remote list in a two-column grid, fetched six at a time, with
 * pull-to-refresh and load-more. onCreateView inflates the layout, wires the refresh and load-more
 * listeners, then asks for the first page through postgetartlist, which posts cat_id, p=PAGE and
 * per. A successful reply stores the page in articlist and sends message 1 to mHandler, which
 * appends it to allarticlist, builds or notifies the adapter and advances PAGE. PAGE, articlist
 * and allarticlist are the state the listeners, the callback and the handler share.
 */
package com.selredex.zhizuo.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;
import com.selredex.zhizuo.R;
import com.selredex.zhizuo.activitys.PptmsgActivity;
import com.selredex.zhizuo.adapters.MaterialAdapter;
import com.selredex.zhizuo.model.ArticleListbean;
import com.selredex.zhizuo.model.ArticleListinfo;
import com.selredex.zhizuo.utils.BaseResponseBean;
import com.selredex.zhizuo.utils.RecyclerViewSpacesItemDecoration;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 素材
 */

public class MaterialFragment extends Fragment {
    /**
     * Root view inflated in onCreateView; initview finds its children through it, so initview must
     * run after inflation.
     */
    private View            mview;
    private RecyclerView    recyclerView;
    private MaterialAdapter materialAdapter;
    private SmartRefreshLayout smartRefreshLayout;
    /**
     * The adapter holds this same list object, so it is cleared or appended in place and then
     * notified, never replaced.
     */
    public  List<ArticleListbean> allarticlist = new ArrayList<>();
    /**
     * Page number sent as "p". It only advances in the handler after a page arrives, so a failed
     * request asks for the same page again. Example: after the first success PAGE is 2 and
     * load-more asks for p=2.
     */
    private int PAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mview = inflater.inflate(R.layout.fragment_material, container, false);
        initview();
        initdata();
        return mview;
    }

    public void initview() {
        recyclerView = (RecyclerView) mview.findViewById(R.id.material_recyclerview);
        smartRefreshLayout = (SmartRefreshLayout)mview.findViewById(R.id.refresh_layout);
        recyclerView.addItemDecoration(new RecyclerViewSpacesItemDecoration(8, 8, 8, 8));

        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                // Refresh empties the accumulated list, and the grid with it, and restarts at
                // page 1 before asking for data again.
                allarticlist.clear();
                if (materialAdapter != null) {
                    materialAdapter.notifyDataSetChanged();
                }
                PAGE = 1;
                postgetartlist("http://ppt.example/app.php?c=Article&a=getArticleList");
            }
        });
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {

            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // PAGE is not reset here, so load-more requests the page after the last one
                // received.
                postgetartlist("http://ppt.example/app.php?c=Article&a=getArticleList");
            }
        });
    }


    public void initdata() {
//       获取文章列表
        postgetartlist("http://ppt.example/app.php?c=Article&a=getArticleList");

    }

    //    文章列表
    public List<ArticleListbean> articlist;

    /**
     * Tagging the request with this fragment lets onDestroy cancel it. "per" asks for six items
     * per page and "p" carries the current PAGE.
     */
    private void postgetartlist(String path) {
        PostRequest<String> request = OkGo.<String>post(path)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT)
                .params("cat_id", "3")
                .params("p", PAGE)
                .params("per", "6");
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                BaseResponseBean baseresponsebean = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                // Only code "0" counts as success; any other code shows the server's message as a
                // toast and leaves PAGE and both lists unchanged.
                if (baseresponsebean.getCode().equals("0")) {
                    Log.e("hoem", response.body());
                    ArticleListinfo articleListinfo = baseresponsebean.parseObject(ArticleListinfo.class);
                    articlist = articleListinfo.list;
                    // The list and adapter are not changed here; they are updated in mHandler's
                    // handleMessage, which acts only on what == 1.
                    Message message = Message.obtain();
                    message.what = 1;
                    mHandler.sendMessage(message);
                } else Toast.makeText(getActivity(), baseresponsebean.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onFinish() {
                super.onFinish();

                // onFinish follows success or failure, so calling both finish methods stops
                // whichever indicator is showing. The null check covers a callback arriving before
                // the layout was found.
                if (smartRefreshLayout!=null) {
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // PAGE is still 1 only after the first page of a load or refresh. The adapter is
                // bound to the accumulated allarticlist, later pages are appended to it where the
                // grid stands, and clicks index into that same list.
                if (PAGE!=1){
                    PAGE++;
                    allarticlist.addAll(articlist);
                    // Range start is the old size. Example: with 6 items held and 6 new ones, size
                    // becomes 12, so insertion starts at 12 - 6 = 6 with count 6.
                    materialAdapter.notifyItemRangeInserted(allarticlist.size() - articlist.size(), articlist.size());
                }else {
                    PAGE ++;
                    allarticlist.addAll(articlist);
                    // A new adapter and a vertical grid with 2 spans replace any earlier ones, so
                    // after a refresh the grid is rebuilt from the first page.
                    materialAdapter = new MaterialAdapter(getActivity(), allarticlist);
                    GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
                    layoutManager.setOrientation(GridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(materialAdapter);
                    materialAdapter.setsubClickListener(new MaterialAdapter.SubClickListener() {
                        @Override
                        public void OntopicClickListener(View view, String string, int position) {
                            // Only the "msg" action opens PptmsgActivity, with type "2" and the
                            // clicked item's article_id; other action strings are ignored.
                            if (string.equals("msg")) {
                                Intent intent = new Intent(getActivity(), PptmsgActivity.class);
                                intent.putExtra("type", "2");
                                intent.putExtra("articleid", allarticlist.get(position).article_id);
                                startActivity(intent);
                            }
                        }
                    });

                }


            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Requests on their way are cancelled and pending messages dropped so neither can touch
        // views or getActivity() after the fragment is destroyed.
        OkGo.getInstance().cancelTag(this);
        mHandler.removeCallbacksAndMessages(null);
    }
}
