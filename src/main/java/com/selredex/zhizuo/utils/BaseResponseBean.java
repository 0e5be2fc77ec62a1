/*
 * Parses a reply in two steps: parseObj turns the whole JSON text into this envelope, then
 * parseObject maps the stored data element onto the class asked for.
 */
package com.selredex.zhizuo.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * The backend's reply {"code":0|n,"msg":"…","data":{…}}; data is parsed later by parseObject.
 */
public class BaseResponseBean {
    private String code;
    private String msg;
    /**
     * Kept unparsed, so each caller can map data to its own class.
     */
    private JsonElement data;

    public static <T> T parseObj(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return msg;
    }

    public <T> T parseObject(Class<T> cls) {
        return new Gson().fromJson(data, cls);
    }
}
