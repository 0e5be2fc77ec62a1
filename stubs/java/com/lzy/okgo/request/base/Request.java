// Stand-in for OkGo's request builder (com.lzy.okgo.request.base), on OkHttp 3: url, tag, params;
// execute() sends it asynchronously and calls the callback on the main thread:
// onStart, then onSuccess (HTTP 2xx) or onError (network failure or other code), then onFinish;
// nothing after onStart once the call is cancelled.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.LinkedHashMap;

@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {
    protected final String url;
    protected Object tag;
    protected CacheMode cacheMode;
    protected final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public Request(String url) {
        this.url = url;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return (R) this;
    }

    // A null value is left out, as if the key had not been given.
    public R params(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
        return (R) this;
    }

    public R params(String key, int value) {
        return params(key, String.valueOf(value));
    }

    public String getUrl() {
        return url;
    }

    protected abstract okhttp3.Request generateRequest();

    // The call through OkGo's client, also used by downloads.
    public okhttp3.Call getRawCall() {
        return OkGo.getInstance().getOkHttpClient().newCall(generateRequest());
    }

    public void execute(final Callback<T> callback) {
        Runnable send = () -> {
            callback.onStart(Request.this);
            getRawCall().enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    deliver(call, callback, false, null);
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    try {
                        T body = callback.convertResponse(response);
                        deliver(call, callback, response.isSuccessful(), body);
                    } catch (Throwable t) {
                        deliver(call, callback, false, null);
                    } finally {
                        response.close();
                    }
                }
            });
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            send.run();
        } else {
            new Handler(Looper.getMainLooper()).post(send);
        }
    }

    private void deliver(final okhttp3.Call call, final Callback<T> callback, final boolean success, final T body) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (call.isCanceled()) {
                return;
            }
            Response<T> response = new Response<>(body);
            if (success) {
                callback.onSuccess(response);
            } else {
                callback.onError(response);
            }
            callback.onFinish();
        });
    }
}
