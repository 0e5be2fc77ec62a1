/*
 * Shows one help article whose title and id come from the starting intent, as set by
 * CommonproblemsActivity. initData posts the id as article_id. On a code "0" reply it stores
 * article_msg and sends message 1 to mHandler. The handler then fills the publish time and the
 * rich-text body from the first entry. A progress indicator covers the request, and onDestroy
 * clears pending messages and RichText state.
 */
package com.selredex.zhizuo.activitys;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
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
import com.selredex.zhizuo.model.Pptmsgbean;
import com.selredex.zhizuo.model.Pptmsginfo;
import com.selredex.zhizuo.utils.BaseResponseBean;
import com.selredex.zhizuo.utils.Topmenuhead;
import com.zzhoujay.richtext.RichText;

import java.util.List;

public class HelpmsgActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_msg,tv_time;
    public List<Pptmsgbean> msglist;
    @Override
    public int intiLayout() {
        return R.layout.activity_helpmsg;
    }

    @Override
    public void initView() {
        // The RichText cache directory is set up before any RichText.from call in the handler.
        RichText.initCacheDir(HelpmsgActivity.this);
        Topmenuhead topmenuhead = new Topmenuhead(getWindow().getDecorView());
        topmenuhead.iv_back.setOnClickListener(this);
        // The header shows the title extra supplied by the caller.
        topmenuhead.tv_head.setText(getIntent().getStringExtra("title"));
        tv_time = (TextView) findViewById(R.id.helpmsg_time);
        tv_msg = (TextView) findViewById(R.id.helpmsg_msg);
    }

    @Override
    public void initData() {
        postgetartmsg("http://api.example/app.php?c=Article&a=getArticleMsg");
    }



    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // An empty or null list leaves both views unchanged, and only the first entry
                    // is ever shown.
                    if(msglist!=null&&msglist.size()!=0){
                        if(msglist.get(0).pubtime!=null){
                            tv_time.setText("发布时间:"+msglist.get(0).pubtime);
                        }
                        if(msglist.get(0).content!=null){
                            // The content is rendered as rich text, and binding it to this
                            // activity ties its loading to the RichText.clear call in onDestroy.
                            RichText.from(msglist.get(0).content).bind(HelpmsgActivity.this).showBorder(false).into(tv_msg);
                        }
                    }

                    break;
            }
        }
    };

    private void postgetartmsg(String url){
        PostRequest<String> request = OkGo.<String>post(url)//
                .tag(this)//
                .params("article_id",getIntent().getStringExtra("id"))
                .cacheMode(CacheMode.DEFAULT);//
        request.execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                // showProgress in onStart is paired with hideProgress in onFinish, so the
                // indicator is hidden on success, error and server-code failure alike.
                showProgress();
            }

            @Override
            public void onSuccess(Response<String> response) {
                BaseResponseBean baseResponseBean = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                if (baseResponseBean.getCode().equals("0")) {
                    Log.e("home", response.body());
                    Pptmsginfo pptmsginfo = baseResponseBean.parseObject(Pptmsginfo.class);
                    msglist = pptmsginfo.article_msg;
                    Message msg = Message.obtain();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                } else {
                    //后台自定义的code码对应的提示
                    Toast.makeText(HelpmsgActivity.this, baseResponseBean.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFinish() {
                super.onFinish();
                hideProgress();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Only a view with the id item_imageback closes the screen, and the Topmenuhead back
            // icon is the only view registered with this listener.
            case R.id.item_imageback:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        // Messages are removed before RichText is cleared, so no queued message can render into
        // tv_msg afterwards.
        RichText.clear(this);
    }


}
