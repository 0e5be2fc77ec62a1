/*
 * Runs the settings screen: it wires clicks for back, account cancellation, log out and two help
 * pages, which open HelpmsgActivity with a title and id extra. Log out and cancellation both clear
 * the stored uid and token in the "ppt" preferences, refresh Urls.downloadFragment and open
 * MainActivity. Cancellation first posts the token to the server, and only a reply code of "0"
 * reaches mHandler, which does the clearing. The token is read in onResume, so delAccount sends
 * the value stored when the screen last resumed.
 */
package com.selredex.zhizuo.activitys;

import android.content.Intent;
import android.content.SharedPreferences;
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
import com.lzy.okserver.OkDownload;
import com.selredex.zhizuo.BaseActivity;
import com.selredex.zhizuo.MainActivity;
import com.selredex.zhizuo.R;
import com.selredex.zhizuo.utils.BaseResponseBean;
import com.selredex.zhizuo.utils.Urls;
import com.selredex.zhizuo.utils.ZDYDialog;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Empty string until onResume reads it from "ppt", where a missing key also yields empty.
     */
    private String token;
    /**
     * Shared by both confirmation dialogs; each click builds a new one, and the lambdas read this
     * field, so they dismiss the dialog that is showing.
     */
    ZDYDialog exitDialog;
    @Override
    public void initView() {
        ((TextView)findViewById(R.id.txt_title)).setText("设置");
        findViewById(R.id.txt_back).setOnClickListener(this);
        findViewById(R.id.ll_logout).setOnClickListener(this);
        findViewById(R.id.txt_exit).setOnClickListener(this);
        findViewById(R.id.txt_service).setOnClickListener(this);
        findViewById(R.id.txt_private).setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    public int intiLayout() {
        return R.layout.activity_settings;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            case R.id.txt_back:
                finish();
            break;
            // Only the confirm button calls delAccount, after closing the dialog; cancel just
            // dismisses it.
            case  R.id.ll_logout:
                exitDialog=new ZDYDialog(this, "操作提示", "确定要注销该账户?", "取消",
                        v->exitDialog.dismiss(), "确定", v-> {
                    exitDialog.dismiss();
                    delAccount();
                });
                exitDialog.show();
            break;
            case R.id.txt_exit:
                exitDialog=new ZDYDialog(this, "操作提示",
                        "确定要退出登录?", "取消",
                        v->exitDialog.dismiss(), "确定", v-> {
                    exitDialog.dismiss();
                    // Writes empty strings rather than removing the keys, and commit saves
                    // synchronously before MainActivity is started.
                    SharedPreferences.Editor sp = getSharedPreferences("ppt", MODE_PRIVATE).edit();
                    sp.putString("uid", "");
                    sp.putString("token", "");
                    sp.commit();

                    Intent mainIntent = new Intent(SettingsActivity.this, MainActivity.class);
                    startActivity(mainIntent);
                    // Runs after the commit, so any read of "ppt" it makes sees the cleared
                    // values.
                    Urls.downloadFragment.updateUserInfo();
                    finish();
                });
                exitDialog.show();
            break;
            case R.id.txt_service:
                intent = new Intent(this,HelpmsgActivity.class);
                intent.putExtra("title","服务条款");
                intent.putExtra("id","9730");
                startActivity(intent);
            break;
            case R.id.txt_private:
                intent = new Intent(this,HelpmsgActivity.class);
                intent.putExtra("title","隐私政策");
                intent.putExtra("id","9729");
                startActivity(intent);
                break;

            default:break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, not once in initData, so coming back after a login picks up the
        // current token.
        SharedPreferences sp = getSharedPreferences("ppt", MODE_PRIVATE);

        token = sp.getString("token", "");

    }
    private void delAccount() {
        OkGo.<String>post("https://api.example/app.php?c=User&a=cancel")
                .tag(this)
                .cacheMode(CacheMode.DEFAULT)
                .params("token",token)
                .execute(new StringCallback() {
                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        BaseResponseBean baseResponseBean = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                        // The code is compared as a string; any value other than "0" shows the
                        // server's message as a toast and leaves the stored credentials untouched.
                        if (baseResponseBean.getCode().equals("0")){
                            Log.e("hoem",response.body());
                            // Clearing is handed to mHandler as message 1 instead of being done
                            // here.
                            Message message = Message.obtain();
                            message.what = 1;
                            mHandler.sendMessage(message);
                        }else{
                            Toast.makeText(SettingsActivity.this,baseResponseBean.getMessage(),Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }
                });
    }
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs there.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Unlike log out, this also removes all OkDownload tasks and does not call finish, so
            // this screen stays on the back stack beneath MainActivity.
            if(msg.what == 1){
                SharedPreferences.Editor sp = getSharedPreferences("ppt", MODE_PRIVATE).edit();
                sp.putString("uid", "");
                sp.putString("token", "");
                sp.commit();
                Urls.downloadFragment.updateUserInfo();
                OkDownload.getInstance().removeAll();
                Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                startActivity(intent);
            }
        }
    };
}
