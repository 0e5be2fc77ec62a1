// Stand-in for the rich-text library (com.zzhoujay.richtext), on android.text.Html: shows HTML in a
// TextView; <img> pictures are fetched through OkGo's client and shown, as wide as the TextView, once loaded.
package com.zzhoujay.richtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import com.lzy.okgo.OkGo;

import okhttp3.HttpUrl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RichText {
    private final String html;
    private final Map<String, Drawable> images = new HashMap<>();

    private RichText(String html) {
        this.html = html == null ? "" : html;
    }

    // Nothing is cached on disk.
    public static void initCacheDir(Context context) {
    }

    /**
     * Returns the RichText itself, where the library returns a config builder whose into() does
     * the rendering.
     */
    public static RichText from(String html) {
        return new RichText(html);
    }

    /**
     * The tag is ignored here; in the library it groups instances so that clear(tag) can release
     * them.
     */
    public RichText bind(Object tag) {
        return this;
    }

    /**
     * The flag is ignored, so no border is ever drawn around pictures.
     */
    public RichText showBorder(boolean showBorder) {
        return this;
    }

    public void into(final TextView textView) {
        textView.setText(Html.fromHtml(html, source -> {
            if (!images.containsKey(source)) {
                images.put(source, null);
                load(source, textView);
            }
            return images.get(source);
        }, null));
    }

    private void load(final String source, final TextView textView) {
        HttpUrl url = HttpUrl.parse(source);
        if (url == null) {
            return;
        }
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                final Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                response.close();
                if (bitmap == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    Drawable d = new BitmapDrawable(textView.getResources(), bitmap);
                    int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                    if (width <= 0) {
                        width = bitmap.getWidth();
                    }
                    d.setBounds(0, 0, width, bitmap.getHeight() * width / Math.max(1, bitmap.getWidth()));
                    images.put(source, d);
                    into(textView);
                });
            }
        });
    }

    // Nothing is kept per tag.
    public static void clear(Object tag) {
    }
}
