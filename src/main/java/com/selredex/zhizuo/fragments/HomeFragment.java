/*
 * Builds the home screen from three OkGo POSTs started in onCreateView: a category list, a banner
 * list and a fee record. The category and banner callbacks store their parsed lists in public
 * fields and post message 1 or 2 to mHandler, which then builds the four-column category grid or
 * the banner pages from those fields. The fee callback writes three strings into static Urls
 * fields. Search on the edit text and taps on grid cells open PptlistActivity with extras, while
 * two rows switch which fragment HomePagerActivity's static manager shows. onDestroy cancels
 * requests tagged with this fragment and drops queued handler messages.
 */
package com.selredex.zhizuo.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.selredex.zhizuo.R;
import com.selredex.zhizuo.activitys.HomePagerActivity;
import com.selredex.zhizuo.activitys.PptlistActivity;
import com.selredex.zhizuo.adapters.ArticlelistAdapter;
import com.selredex.zhizuo.model.Bannerbean;
import com.selredex.zhizuo.model.Bannerinfo;
import com.selredex.zhizuo.model.SubCatListbean;
import com.selredex.zhizuo.model.SubCatListinfo;
import com.selredex.zhizuo.utils.BaseResponseBean;
import com.selredex.zhizuo.utils.Getuuid;
import com.selredex.zhizuo.utils.RecyclerViewSpacesItemDecoration;
import com.selredex.zhizuo.utils.Urls;
import com.zhouwei.mzbanner.MZBannerView;
import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private View mview;
    /**
     * Filled by the category callback and then grown by one appended entry in mHandler; grid
     * positions index straight into it.
     */
    public List<SubCatListbean> subcatlist;
    private RecyclerView recyclerView;
    private ArticlelistAdapter articlelistAdapter;
    private EditText et_seek;
    private RelativeLayout ly_ppt, ly_sc;
    private MZBannerView mzBannerView;
    /**
     * Set by the banner callback before message 2 is sent; banner() reads the img of every entry.
     */
    public List<Bannerbean> bannerlist;
    /**
     * Rebuilt by each banner() call as full image URLs, one per banner entry, in the same order.
     */
    private List<String> list;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Case 1 runs after the category callback has replaced subcatlist, so the appended
                // entry lands after every server category; with seven categories, the grid has
                // eight cells, which make two full rows of four.
                case 1:

                    SubCatListbean listbean=new SubCatListbean();
                    // The local drawable id is stored in img as its decimal string.
                    listbean.img=String.valueOf(R.mipmap.ic_all);
                    listbean.cat_name="查看全部";
                    listbean.cat_id="1";

                    subcatlist.add(listbean);

                    articlelistAdapter = new ArticlelistAdapter(getActivity(), subcatlist);
                    recyclerView.addItemDecoration(new RecyclerViewSpacesItemDecoration(10, 15, 10, 15));
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
                    gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
                    recyclerView.setLayoutManager(gridLayoutManager);
                    recyclerView.setAdapter(articlelistAdapter);
                    articlelistAdapter.setsubClickListener(new ArticlelistAdapter.SubClickListener() {
                        @Override
                        public void OntopicClickListener(View view, String s, int position) {
                            // Only the "dj" tag opens the list. The position indexes subcatlist,
                            // so tapping the appended last cell sends its name and catid "1".
                            if (s.equals("dj")) {
                                Intent intent = new Intent(getActivity(), PptlistActivity.class);
                                intent.putExtra("name",subcatlist.get(position).cat_name);
                                intent.putExtra("catid", subcatlist.get(position).cat_id);
                                startActivity(intent);
                            }
                        }
                    });

                    break;
                // Case 2 runs after the banner callback has set bannerlist.
                case 2:
                    banner();
                    break;
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Views are looked up before the requests start, since the handler cases write into
     * recyclerView and mzBannerView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        mview = inflater.inflate(R.layout.fragment_home, container, false);
        initview();
        initdata();
        return mview;
    }

    public void initview() {
        recyclerView = (RecyclerView) mview.findViewById(R.id.home_recyclerview);
        mzBannerView = (MZBannerView) mview.findViewById(R.id.home_mzbanner);
        ly_ppt = (RelativeLayout) mview.findViewById(R.id.home_ppt);
        ly_sc = (RelativeLayout) mview.findViewById(R.id.home_sc);
        et_seek = (EditText) mview.findViewById(R.id.home_etseek);
        ly_ppt.setOnClickListener(this);
        ly_sc.setOnClickListener(this);
        // Only the IME search action is handled. It opens PptlistActivity with the typed text as
        // both name and seek and with an empty catid, whereas a category tap sends a real id.
        // Returning false lets other actions take their default handling.
        et_seek.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Intent intent=new Intent(getActivity(),PptlistActivity.class);
                    intent.putExtra("name",et_seek.getText().toString());
                    intent.putExtra("seek",et_seek.getText().toString());
                    intent.putExtra("catid","");
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
    }

    public void initdata() {
        // The three requests run independently and may finish in any order; each result has its
        // own handler case or target, so none depends on another.
        postgetsubcatlist("http://slides.example/app.php?c=Article&a=getSubCatList");
        postgetbannerlist("http://slides.example/app.php?c=Banner&a=getBannerList");
        postgetversion("http://slides.example/app.php?c=Article&a=version");
    }

    private void postgetsubcatlist(String url) {

        // Always asks with the fixed pid "1"; on success, the list goes to subcatlist and the grid
        // is built by message 1.
        OkGo.<String>post(url)//请求方式和请求url
                .tag(this)//请求的 tag, 主要用于取消对应的请求
                .cacheMode(CacheMode.DEFAULT)
                .params("pid", "1")
                .execute(new StringCallback() {


                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);

                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        BaseResponseBean baseResponseBean = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                        // Code "0" means success; otherwise the server message is shown as a toast
                        // and the grid is not built.
                        if (baseResponseBean.getCode().equals("0")) {
                            Log.e("hoem", response.body());
                            SubCatListinfo catListinfo = baseResponseBean.parseObject(SubCatListinfo.class);
                            subcatlist = catListinfo.sublist;
                            Message msg = Message.obtain();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                        } else {
                            Toast.makeText(getActivity(), baseResponseBean.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }
                });

    }

    private void postgetbannerlist(String url) {

        // Sends the fixed cat_id "5"; a successful result reaches the screen only through message
        // 2.
        OkGo.<String>post(url)//请求方式和请求url
                .tag(this)//请求的 tag, 主要用于取消对应的请求
                .cacheMode(CacheMode.DEFAULT)
                .params("cat_id", "5")
                .execute(new StringCallback() {


                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);

                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        BaseResponseBean baseResponseBean = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                        // Same success rule as the category call: on code "0" the banner is built,
                        // and on any other code a toast shows the server message and no banner is
                        // built.
                        if (baseResponseBean.getCode().equals("0")) {
                            Log.e("hoem", response.body());
                            Bannerinfo bannerinfo = baseResponseBean.parseObject(Bannerinfo.class);
                            bannerlist = bannerinfo.list;
                            Message msg = Message.obtain();
                            msg.what = 2;
                            mHandler.sendMessage(msg);
                        } else {
                            Toast.makeText(getActivity(), baseResponseBean.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }
                });

    }

    private void postgetversion(String url) {

        // Sends no parameters and, unlike the other two calls, reads the reply with a raw Gson
        // parse instead of BaseResponseBean, expecting "code" and "msg" keys.
        OkGo.<String>post(url)//请求方式和请求url
                .tag(this)//请求的 tag, 主要用于取消对应的请求
                .cacheMode(CacheMode.DEFAULT)
                .execute(new StringCallback() {


                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);

                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        JsonParser parser = new JsonParser();  //创建JSON解析器
                        JsonObject object = (JsonObject) parser.parse(response.body());  //创建JsonObject对象
                        String code = object.get("code").getAsString();  //得到"code"的节点内容
                        String msg = object.get("msg").getAsString();  //得到"msg"的节点内容

                        Log.e("home", Getuuid.getUniqueId(getActivity())+",,,"+response.body());

                        if(code.equals("0")){
                            try {
                                // The Gson object is serialised and reparsed with org.json, and
                                // "data" is read as text and parsed again before the three fee
                                // strings are taken from its fields. A JSONException, such as a
                                // missing key, stops at that key, so fields read before it are
                                // already written and the later ones keep their old values.
                                JSONObject jsonObject = new JSONObject(object.toString());
                                String da = jsonObject.getString("data");
                                JSONObject jsonObject2 = new JSONObject(da);
                                Urls.fee_ppt = jsonObject2.getString("fee_ppt");
                                Urls.fee_video = jsonObject2.getString("fee_video");
                                Urls.fee_sucai = jsonObject2.getString("fee_sucai");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }else {
                            Toast.makeText(getActivity(),msg, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                        super.downloadProgress(progress);
                        
                    }
                });

    }

    /**
     * Prefixes the server host to each relative img path, so a banner img of "/a.png" becomes the
     * host followed by "/a.png". It then hands the list to MZBannerView with a holder creator that
     * makes a fresh BannerViewHolder for each page. The page change listener has empty bodies.
     */
    public void banner() {
        list = new CopyOnWriteArrayList<>();
        for (int i = 0; i < bannerlist.size(); i++) {
            list.add("http://slides.example"+bannerlist.get(i).img);
        }

        mzBannerView.setPages(list, new MZHolderCreator<BannerViewHolder>() {
            @Override
            public BannerViewHolder createViewHolder() {
                return new BannerViewHolder();
            }
        });

        mzBannerView.addPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_ppt:
                // Each branch shows exactly one of the five static fragments and hides the other
                // four in a single commit; home_ppt shows school and home_sc shows all.
                HomePagerActivity.fragmentManager.beginTransaction().hide(HomePagerActivity.home).show(HomePagerActivity.school).hide(HomePagerActivity.all).hide(HomePagerActivity.help).hide(HomePagerActivity.download).commit();
                break;
            case R.id.home_sc:
                HomePagerActivity.fragmentManager.beginTransaction().hide(HomePagerActivity.home).hide(HomePagerActivity.school).show(HomePagerActivity.all).hide(HomePagerActivity.help).hide(HomePagerActivity.download).commit();
                break;

        }
    }

    /**
     * createView builds the page view and keeps its ImageView, and onBind loads that page's URL
     * string from list into the ImageView with Glide.
     */
    public class BannerViewHolder implements MZViewHolder<String> {
        private ImageView mImageView;

        /**
         * Inflated with a null parent, so the root's layout params from item_banner are not
         * resolved against a container.
         */
        @Override
        public View createView(Context context) {
            // 返回页面布局
            View view = LayoutInflater.from(context).inflate(R.layout.item_banner, null);
            mImageView = (ImageView) view.findViewById(R.id.itembanner_img);
            return view;
        }

        @Override
        public void onBind(Context context, int position, String data) {
            // 数据绑定
            Glide.with(context)
                    .load(data)
                    .into(mImageView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests carrying this fragment's tag, then removes any message still queued in
        // mHandler.
        OkGo.getInstance().cancelTag(this);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onPause() {
        super.onPause();
    }


}
