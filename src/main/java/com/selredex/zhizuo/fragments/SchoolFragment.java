/*
 * Shows a paged two-column grid of articles fetched from the server and lets the user play an
 * item's video, paying for it when the server reports no free plays left. Article pages are
 * fetched by postgetartlist, whose callback hands each page to mHandler; the handler either builds
 * the adapter for the first page or appends later pages. Tapping an item stores its id and link in
 * scid and href, then postislook chooses between postaddlook, which records the view and opens a
 * fullscreen landscape player, and the payment prompt. Payment goes through a method popup, an
 * order request, then the WeChat or Alipay SDK. An Alipay result returns through mHandler, and a
 * success reloads the list from page one.
 */
package com.selredex.zhizuo.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.BodyRequest;
import com.lzy.okgo.request.base.Request;
import com.selredex.zhizuo.MainActivity;
import com.selredex.zhizuo.R;
import com.selredex.zhizuo.adapters.SchoolAdapter;
import com.selredex.zhizuo.model.ArticleListbean;
import com.selredex.zhizuo.model.ArticleListinfo;
import com.selredex.zhizuo.model.PayResult;
import com.selredex.zhizuo.model.WxPayBean;
import com.selredex.zhizuo.utils.BaseResponseBean;
import com.selredex.zhizuo.utils.Getuuid;
import com.selredex.zhizuo.utils.RecyclerViewSpacesItemDecoration;
import com.selredex.zhizuo.utils.SmartPopupWindow;
import com.selredex.zhizuo.utils.Urls;
import com.selredex.zhizuo.utils.ZDYDialog;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolFragment extends Fragment {
    private View mview;
    private RecyclerView recyclerView;
    SmartRefreshLayout smartRefreshLayout;
    /**
     * Holds only the most recent page returned by the server; the handler copies it into
     * allarticlist.
     */
    public List<ArticleListbean> articlist;
    SchoolAdapter schoolAdapter;
    SharedPreferences shared;
    private String token;
    private View v_view;
    /**
     * href and scid describe the last tapped item and are read later by postislook, showdialog,
     * postaddlook and postgetpptzfbd after their own network round trips.
     */
    private String href="";
    private String scid;
    /**
     * Number of the next page to request; starts at 1 and is raised by the handler after each page
     * arrives.
     */
    private int PAGE=1;
    ZDYDialog zdyDialog;
    public List<ArticleListbean> allarticlist=new ArrayList<>();
    /**
     * Chosen payment method, "wx" or "zfb"; it stays empty until a row in the payment popup is
     * tapped.
     */
    private String zffs="";
    /**
     * Filled by XtoJson and read immediately afterwards by getWxPay.
     */
    WxPayBean bean;
    SmartPopupWindow popupWindow;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mview=inflater.inflate(R.layout.fragment_school, container, false);
        shared = getActivity().getSharedPreferences("ppt", getActivity().MODE_PRIVATE);
        // Views are looked up before the first request is sent, so the response callback and the
        // handler find them set.
        initview();
        initdata();
        return mview;
    }
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // PAGE is 1 only for the first response after creation, a refresh or a reload
                    // after payment. It is raised in both branches, so the next load-more asks for
                    // the following page.
                    if (PAGE!=1){
                        PAGE++;
                        allarticlist.addAll(articlist);
                        // Example: with 12 items shown and a second page of 12, allarticlist grows
                        // to 24 and positions 12 through 23 are reported as inserted, so existing
                        // rows are not rebound.
                        schoolAdapter.notifyItemRangeInserted(allarticlist.size()-articlist.size(),articlist.size());
                    }else {
                        PAGE++;
                        allarticlist.addAll(articlist);
                        // Every first page builds a new adapter and grid layout manager, so a
                        // refresh replaces them instead of reusing the old ones.
                        schoolAdapter = new SchoolAdapter(getActivity(),allarticlist);
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
                        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
                        recyclerView.setLayoutManager(gridLayoutManager);//设置layoutManager
                        recyclerView.setAdapter(schoolAdapter);//设置adapter
                        schoolAdapter.setsubClickListener(new SchoolAdapter.SubClickListener() {
                            @Override
                            public void OntopicClickListener(View view, String s, int position) {
                                // Only clicks tagged "school" act. The position indexes
                                // allarticlist, the same list the adapter displays.
                                if (s.equals("school")){
                                    scid =allarticlist.get(position).article_id;
                                    href=allarticlist.get(position).href;
                                    postislook("http://api.example/app.php?c=VideoDown&a=isDownLoad");
                                }
                            }
                        });
                    }

                break;
                case 2:
                    // The map comes from PayTask.payV2 in postgetpptzfbd.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        //支付成功
                        allarticlist.clear();
                        // Notifying the adapter right after clearing keeps it in step with the
                        // emptied list. Resetting PAGE to 1 sends the reload's response down the
                        // first-page branch, which rebuilds the adapter.
                        schoolAdapter.notifyDataSetChanged();
                        PAGE=1;
                        postgetartlist("http://api.example/app.php?c=Article&a=getArticleList");
                    }
                    break;
            }
        }
    };
    public void initview(){
        recyclerView=(RecyclerView)mview.findViewById(R.id.school_recyclerview);
        smartRefreshLayout=(SmartRefreshLayout)mview.findViewById(R.id.refresh_layout);
        v_view=mview.findViewById(R.id.school_view);
        // The decoration is added once here rather than in the handler, so rebuilding the adapter
        // on refresh does not stack spacing.
        recyclerView.addItemDecoration(new RecyclerViewSpacesItemDecoration(5,0,5,0));

        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                allarticlist.clear();
                // schoolAdapter is still null if no page has arrived yet, hence the check.
                if (schoolAdapter!=null){
                    schoolAdapter.notifyDataSetChanged();
                }
                // With PAGE back at 1, the response takes the handler's first-page branch.
                PAGE=1;
                postgetartlist("http://api.example/app.php?c=Article&a=getArticleList");
            }
        });
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Nothing is reset here, because PAGE already points past the last loaded page.
                postgetartlist("http://api.example/app.php?c=Article&a=getArticleList");
            }
        });
    }
    public void initdata(){
        postgetartlist("http://api.example/app.php?c=Article&a=getArticleList");
    }
    private void postgetartlist(String url) {
        // The tag lets onDestroy cancel this request together with the fragment's other requests.
        PostRequest<String> r = OkGo.<String>post(url).tag(this);
        r.cacheMode(CacheMode.DEFAULT);
        r.params("cat_id","2");
        // Requests page PAGE of category "2", twelve items per page.
        r.params("p", PAGE);
        r.params("per","12");
        r.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                BaseResponseBean baseResponseBean = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                // Only a code of "0" delivers data. Any other code shows the server message and
                // leaves PAGE and both lists unchanged.
                if (baseResponseBean.getCode().equals("0")) {
                    Log.e("hoem", response.body());
                    ArticleListinfo artinfo = baseResponseBean.parseObject(ArticleListinfo.class);
                    articlist = artinfo.list;
                    Message msg = Message.obtain();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                } else {
                    Toast.makeText(getActivity(), baseResponseBean.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
            }
            @Override
            public void onFinish() {
                super.onFinish();
                if(smartRefreshLayout!=null){
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                }

            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // The token is reread on every resume, so a value saved elsewhere while the fragment was
        // paused takes effect. A missing token becomes the empty string.
        shared = getActivity().getSharedPreferences("ppt", getActivity().MODE_PRIVATE);
        token = shared.getString("token", "");
    }

    /**
     * Asks whether the selected video scid may be played with the current token. A
     * data.is_download of "Y" leads to showdialog and any other value to the payment prompt. A
     * non-zero code opens MainActivity instead.
     */
    private void postislook(String url) {
        PostRequest<String> r = OkGo.<String>post(url).tag(this);
        r.cacheMode(CacheMode.DEFAULT);
        r.params("token", token);
        r.params("video_id",scid);
        r.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Gson reads code and msg first; the data object is then parsed a second time with
                // org.json.
                JsonObject json = (JsonObject) new JsonParser().parse(response.body());
                int code = json.get("code").getAsInt();
                String msg = json.get("msg").getAsString();
                Log.e("home", Getuuid.getUniqueId(getActivity())+",,,"+ response.body());
                if (code == 0) {
                    try {
                        JSONObject jb=new JSONObject(response.body()).getJSONObject("data");
                        if (jb.getString("is_download").equals("Y")){
                            showdialog();
                        }else {
                            showpaydialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                }

            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }
    /**
     * Records a view of scid for the current token. On code 0 it plays href fullscreen in the JC
     * player and switches the hosting activity to landscape; otherwise it shows the server
     * message.
     */
    private void postaddlook(String url) {
        PostRequest<String> r = OkGo.<String>post(url).tag(this);
        r.cacheMode(CacheMode.DEFAULT);
        r.params("token", token);
        r.params("video_id",scid);
        r.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                JsonObject json = (JsonObject) new JsonParser().parse(response.body());
                int code = json.get("code").getAsInt();
                String msg = json.get("msg").getAsString();
                Log.e("home", scid+"穿记录"+response.body());
                if (code == 0) {
                    JCVideoPlayerStandard.startFullscreen(getActivity(), JCVideoPlayerStandard.class, href, "");
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }
    public void showdialog(){
        // Plays only when href is non-empty and contains no "swf". For example, an empty link or
        // one ending in .swf shows the invalid-video toast without contacting the server.
        if (href.indexOf("swf")==-1&&!href.equals("")) {
            postaddlook("http://api.example/app.php?c=VideoDown&a=downRecord");
        }else {
            Toast.makeText(getActivity(), "无效视频", Toast.LENGTH_SHORT).show();
        }
    }
    public void showpaydialog(){
        // The price comes from Urls.fee_video. The first listener only closes the dialog; the
        // second closes it and opens the payment method popup. The dialog is kept in a field so
        // both listeners can dismiss it.
        zdyDialog = new ZDYDialog(getActivity(), "温馨提示", "您的免费次数已耗尽,是否支付"+Urls.fee_video+"元观看!", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zdyDialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zdyDialog.dismiss();
                showyhqdialog();
            }
        });
        zdyDialog.show();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every OkGo request tagged with this fragment and drops handler messages that are
        // already queued.
        OkGo.getInstance().cancelTag(this);
        mHandler.removeCallbacksAndMessages(null);
    }
    public void showyhqdialog(){
        // The popup is a square whose side equals the width of v_view and is anchored to that
        // view. It is kept in popupWindow so a successful order can close it.
        View contentView = getLayoutInflater().inflate(R.layout.item_selectpay, null);
        popupWindow = SmartPopupWindow.Builder
                .build(getActivity(), contentView)
                .setAlpha(0.4f)
                .setOutsideTouchDismiss(true)
                .setSize(v_view.getWidth(), v_view.getWidth())
                .createPopupWindow();
        popupWindow.showAtAnchorView(v_view, 4, 0);
        RelativeLayout wxpay=(RelativeLayout)contentView.findViewById(R.id.itemselectpay_wxpay);
        RelativeLayout zfbpay=(RelativeLayout)contentView.findViewById(R.id.itemselectpay_zfbpay);
        TextView re_price=(TextView)contentView.findViewById(R.id.itemselectpay_jine);
        re_price.setText("支付金额:"+Urls.fee_video+"元");
        wxpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // zffs must be set before the request, because postgetpptzfbd reads it twice: once
                // to choose pay_method and again in the callback to pick the SDK.
                zffs="wx";
                postgetpptzfbd("http://api.example/app.php?c=VideoDown&a=order");
            }
        });
        zfbpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zffs="zfb";
                postgetpptzfbd("http://api.example/app.php?c=VideoDown&a=order");
            }
        });
    }
    /**
     * Places an order for scid. pay_method follows zffs, and if zffs is neither "wx" nor "zfb", no
     * pay_method is sent.
     */
    private void postgetpptzfbd(String url) {
        PostRequest<String> r = OkGo.<String>post(url).tag(this);
        r.cacheMode(CacheMode.DEFAULT);
        r.params("token",token);
        r.params("video_id",scid);
        if (zffs.equals("wx")) {
            r.params("pay_method","wxpay");
        }else if (zffs.equals("zfb")){
            r.params("pay_method","alipay");
        }
        r.params("app_id","WX_APP_ID_PLACEHOLDER");
        r.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                JsonObject json = (JsonObject) new JsonParser().parse(response.body());
                int code = json.get("code").getAsInt();
                String msg = json.get("msg").getAsString();
                Log.e("home", response.body());
                // On success the method popup closes and data.pay_parameters is read. For WeChat
                // it is parsed as JSON; for Alipay it is passed to the SDK unchanged.
                if (code == 0) {
                    popupWindow.dismiss();
                    try {
                        JSONObject jb=new JSONObject(response.body()).getJSONObject("data");
                        String pay_parameters=jb.getString("pay_parameters");
                        if (zffs.equals("wx")) {
                            XtoJson(pay_parameters);
                            getWxPay();
                        }else if (zffs.equals("zfb")){
                            // payV2 blocks until the Alipay flow ends, so it runs on a new thread
                            // and sends its result map back as what 2. The second argument asks
                            // the SDK to show its loading view.
                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(getActivity());
                                    Map<String, String> result = alipay.payV2(pay_parameters, true);
                                    Message msg = new Message();
                                    msg.what = 2;
                                    msg.obj = result;
                                    mHandler.sendMessage(msg);
                                }
                            };
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }
    /**
     * Copies the seven WeChat order fields out of pay_parameters into a new bean. A missing key
     * throws JSONException, which is only printed.
     */
    private void XtoJson(String jsonContent) {
        try {
            JSONObject jsonObject = new JSONObject(jsonContent);
            bean=new WxPayBean();
            bean.setAppId(jsonObject.getString("appid"));
            bean.setNonceStr(jsonObject.getString("noncestr"));
            bean.setPackage1(jsonObject.getString("package"));
            bean.setPartnerid(jsonObject.getString("partnerid"));
            bean.setPrepayid(jsonObject.getString("prepayid"));
            bean.setTimeStamp(jsonObject.getString("timestamp"));
            bean.setSign(jsonObject.getString("sign"));
            Log.i("weixin调接口", "appid:" + jsonObject.getString("appid") + "\nnoncestr:" + jsonObject.getString("noncestr")
                    + "\npackage:" + jsonObject.getString("package") + "\npartnerid:" + jsonObject.getString("partnerid")
                    +"\nprepayid:"+ jsonObject.getString("prepayid") + "\ntimestamp:"+ jsonObject.getString("timestamp")
                    +"\nsign:"+ jsonObject.getString("sign"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Registers the app with the WeChat API and sends a PayReq built from bean. sendReq only
     * launches the WeChat client, so this method never receives the payment outcome.
     */
    private void getWxPay() {
        IWXAPI wxapi = WXAPIFactory.createWXAPI(getActivity(), "WX_APP_ID_PLACEHOLDER", false);
        wxapi.registerApp("WX_APP_ID_PLACEHOLDER");//微信SDK注册到你的应用
        PayReq req = new PayReq();
        // The app id is the fixed constant, not the appid value stored in bean.
        req.appId = "WX_APP_ID_PLACEHOLDER";//应用id
        req.partnerId = bean.getPartnerid();//商户号
        req.prepayId = bean.getPrepayid();//预支付交易会话id
        req.packageValue = bean.getPackage1();
        req.nonceStr = bean.getNonceStr();//随机字符串
        req.timeStamp = bean.getTimeStamp();//时间戳
        req.sign = bean.getSign();//签名
        wxapi.sendReq(req);//调起微信支付
        Log.i("weixin请求", "appid:" + req.appId + "\nnoncestr:" + req.nonceStr
                + "\npackage:" + req.packageValue + "\npartnerid:" + req.partnerId
                +"\nprepayid:"+ req.prepayId + "\ntimestamp:"+ req.timeStamp
                +"\nsign:"+ req.sign);

    }
}
