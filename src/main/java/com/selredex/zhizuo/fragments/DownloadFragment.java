/*
 * Shows the signed-in user's nickname and avatar, or a signed-out placeholder, and routes taps on
 * three views to other activities. Every onResume rereads a token from the "ppt"
 * SharedPreferences. A non-empty token starts an OkGo POST whose success callback stores the
 * parsed user lists and posts message 1 to mHandler, which then fills the name and avatar from the
 * first detail entry. The token field is shared by that refresh and by onClick, which uses it to
 * decide where the download row leads. onDestroy cancels requests tagged with this fragment and
 * drops queued handler messages.
 */
package com.selredex.zhizuo.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.selredex.zhizuo.MainActivity;
import com.selredex.zhizuo.R;
import com.selredex.zhizuo.activitys.CommonproblemsActivity;
import com.selredex.zhizuo.activitys.NewdownloadActivity;
import com.selredex.zhizuo.model.Usermsgbean;
import com.selredex.zhizuo.utils.BaseResponseBean;
import com.selredex.zhizuo.utils.Urls;

import java.util.List;

public class DownloadFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated in onCreateView before initview runs, since every findViewById in initview goes
     * through it.
     */
    private View mview;
    private LinearLayout ly_mydownload;
    private LinearLayout ly_help;
    private TextView tv_qhzh;
    private ImageView iv_img;
    private TextView tv_name;
    public List<Usermsgbean.usermsg> usermsgList;
    /**
     * Set together with usermsgList by the success callback; only the first element of userdetails
     * is read, and only by mHandler.
     */
    public List<Usermsgbean.userdetail> userdetails;
    /**
     * Null until the first onResume, then the stored value, or "" when none is saved; onClick
     * treats both null and "" as signed out.
     */
    private String token;

    /**
     * Message 1 carries no payload: the handler reads the userdetails field written just before
     * the message was sent, and expects at least one entry in it.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (userdetails!=null)
                    {
                        tv_name.setText(userdetails.get(0).nickname);

                        Glide.with(getActivity())
                                .load(userdetails.get(0).avatar)
                                .into(iv_img);
                    }

                    break;
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        mview = inflater.inflate(R.layout.fragment_download, container, false);
        initview();
        // Stores this instance in a static field of Urls, replacing any earlier one each time the
        // view is created.
        Urls.downloadFragment = this;
        return mview;
    }

    public void initview() {
        iv_img = (ImageView) mview.findViewById(R.id.my_img);
        tv_name = (TextView) mview.findViewById(R.id.my_name);
        tv_qhzh = (TextView) mview.findViewById(R.id.my_tvqhzh);
        ly_mydownload = (LinearLayout)mview. findViewById(R.id.my_lydownload);
        ly_help = (LinearLayout)mview.findViewById(R.id.my_lyhelp);
        tv_qhzh.setOnClickListener(this);
        ly_mydownload.setOnClickListener(this);
        ly_help.setOnClickListener(this);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_lydownload:
                //我下载的
                if (token == null||token.equals("")) {
                    Intent intent2 = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent2);
                } else {
                    Intent intent = new Intent(getActivity(), NewdownloadActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.my_lyhelp:
                //帮助与反馈
                Intent intent = new Intent(getActivity(), CommonproblemsActivity.class);
                startActivity(intent);
                break;
            // Opens MainActivity whatever the token, unlike the download row, which does so only
            // when there is no token.
            case R.id.my_tvqhzh:
                //切换账号
                Intent intent1 = new Intent(getActivity(), MainActivity.class);
                startActivity(intent1);
                break;


        }
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereading on every resume picks up a token that was saved or cleared while another
        // activity was in front.
        updateUserInfo();
    }

    //重新读取token,显示登录或未登录状态
    public void updateUserInfo() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ppt", getActivity().MODE_PRIVATE);
        token = sharedPreferences.getString("token", "");
        // With a token, the labels change only later, when the request succeeds; without one, the
        // placeholder name and launcher icon are set at once.
        if (token != null && !token.equals("")) {
            postgetusermsg("http://slides.example/app.php?c=User&a=getUserMsg/app.php?c=User&a=getUserMsg");
        } else {
            tv_name.setText("未登录");
            iv_img.setImageResource(R.mipmap.ic_launcher);
        }
    }

    /**
     * Sends the current token field as the only POST parameter; the result reaches the views only
     * through mHandler message 1.
     */
    private void postgetusermsg(String url) {

        OkGo.<String>post(url)//请求方式和请求url
                .tag(this)//请求的 tag, 主要用于取消对应的请求
                .cacheMode(CacheMode.DEFAULT)
                .params("token", token)
                .execute(new StringCallback() {


                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);

                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        BaseResponseBean baseResponseBean = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                        // A code of "0" means success; any other code opens MainActivity instead
                        // of updating the views.
                        if (baseResponseBean.getCode().equals("0")) {
                            Log.e("hoem", response.body());
                            Usermsgbean usermsgbean = baseResponseBean.parseObject(Usermsgbean.class);

                            usermsgList = usermsgbean.user_msg;
                            userdetails = usermsgbean.user_detail;
                            Message msg = Message.obtain();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                        } else {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            startActivity(intent);
                        }

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }
                });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OkGo.getInstance().cancelTag(this);
        mHandler.removeCallbacksAndMessages(null);
    }
}
