/*
 * Loads bitmaps by URL through HttpClient's shared OkHttp client and keeps decoded bitmaps in a
 * memory cache keyed by URL. load checks the cache first and otherwise downloads asynchronously.
 * Every outcome (cached, downloaded or failed) goes through deliver, which posts to the main
 * thread, so a callback never runs inline, not even on a cache hit. getInstance creates one
 * process-wide instance lazily.
 */
package com.dalterio.framework.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.dalterio.framework.request.HttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络图片加载，带内存缓存
 */
public class ImageLoader {

    /**
     * Created on the first getInstance call; the context argument is not used.
     */
    private static ImageLoader instance;

    private final LruCache<String, Bitmap> memoryCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader() {
        // The budget is one eighth of the heap limit, capped at 16 MiB: a 64 MiB heap gives 8 MiB,
        // while a 512 MiB heap is capped at 16 MiB.
        int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 16 * 1024 * 1024);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are weighed in bytes, matching the byte budget above, so eviction counts
                // bytes rather than entries.
                return value.getByteCount();
            }
        };
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /** 先查内存缓存，没有再下载；成功时设置到 view（可为 null） */
    public void load(final String url, final ImageView view, final ImageLoadCallback callback) {
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            deliver(url, view, cached, null, callback);
            return;
        }
        Request request;
        try {
            // OkHttp rejects a malformed URL with IllegalArgumentException; it is reported as "bad
            // url" through the same posted path.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            deliver(url, view, null, "bad url", callback);
            return;
        }
        HttpClient.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // getMessage may be null, and String.valueOf turns that into "null".
                deliver(url, view, null, String.valueOf(e.getMessage()), callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Bitmap bitmap = null;
                try {
                    // A non-2xx response or a missing body skips decoding and leaves bitmap null.
                    if (response.isSuccessful() && response.body() != null) {
                        byte[] bytes = response.body().bytes();
                        // decodeByteArray returns null for bytes that are not an image, which also
                        // ends as a failure.
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closed in finally, so the response is released even if reading the body
                    // throws.
                    response.close();
                }
                if (bitmap != null) {
                    // Only successful decodes are cached, so a failed URL is fetched again on the
                    // next load.
                    memoryCache.put(url, bitmap);
                }
                // The reason is passed on success too, but deliver ignores it when the bitmap is
                // non-null; on failure it reads, for example, "decode failed, http 404".
                deliver(url, view, bitmap, "decode failed, http " + response.code(), callback);
            }
        });
    }

    private void deliver(final String url, final ImageView view, final Bitmap bitmap, final String reason,
                         final ImageLoadCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view is updated before the callback, so onSuccess runs with the bitmap
                // already shown.
                if (bitmap != null) {
                    if (view != null) {
                        view.setImageBitmap(bitmap);
                    }
                    if (callback != null) {
                        callback.onSuccess(view, bitmap, url);
                    }
                } else if (callback != null) {
                    callback.onFailure(view, url, reason);
                }
            }
        });
    }
}
