// Stand-in for OkGo's body request (com.lzy.okgo.request.base): the params go in a form-encoded POST body.
package com.lzy.okgo.request.base;

import okhttp3.FormBody;

import java.util.Map;

public abstract class BodyRequest<T, R extends BodyRequest> extends Request<T, R> {
    public BodyRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request generateRequest() {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            body.add(e.getKey(), e.getValue());
        }
        return new okhttp3.Request.Builder().url(url).tag(tag).post(body.build()).build();
    }
}
