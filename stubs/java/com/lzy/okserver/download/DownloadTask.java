// Stand-in for OkServer's download task (com.lzy.okserver.download): writes a request's body into
// folder/fileName on a background thread through OkGo's client, keeping its Progress
// (WAITING -> LOADING -> FINISH, or ERROR with the exception) and telling the listeners on the main thread.
package com.lzy.okserver.download;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask {
    public Progress progress;
    private final Request<File, ? extends Request> request;
    private final List<DownloadListener> listeners = new ArrayList<>();
    private volatile okhttp3.Call call;
    private volatile boolean removed;

    public DownloadTask(String tag, Request<File, ? extends Request> request) {
        this.request = request;
        progress = new Progress();
        progress.tag = tag;
        progress.url = request.getUrl();
        progress.folder = Environment.getExternalStorageDirectory() + "/download/";
        // Fixed from the URL's last path segment here; OkServer names an unnamed file from the
        // Content-Disposition header, then the URL.
        progress.fileName = Uri.parse(request.getUrl()).getLastPathSegment();
        progress.filePath = new File(progress.folder, progress.fileName).getPath();
    }

    public DownloadTask save() {
        OkDownload.getInstance().getTaskMap().put(progress.tag, this);
        return this;
    }

    public DownloadTask extra1(Serializable extra1) {
        progress.extra1 = extra1;
        return this;
    }

    public DownloadTask fileName(String fileName) {
        progress.fileName = fileName;
        progress.filePath = new File(progress.folder, fileName).getPath();
        return this;
    }

    public DownloadTask folder(String folder) {
        progress.folder = folder;
        progress.filePath = new File(folder, progress.fileName).getPath();
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        listeners.add(listener);
        return this;
    }

    public void unRegister(DownloadListener listener) {
        listeners.remove(listener);
    }

    public DownloadTask start() {
        if (progress.status == Progress.WAITING || progress.status == Progress.LOADING) {
            return this;
        }
        progress.status = Progress.WAITING;
        progress.exception = null;
        tell(l -> l.onStart(progress));
        // OkServer queues tasks on OkDownload's thread pool, which caps how many run at once; here
        // each start gets its own thread.
        new Thread(this::download).start();
        return this;
    }

    // Stops the download, deletes its file and takes the task out of OkDownload.
    public void remove() {
        // OkServer's remove() keeps the file unless asked to delete it; this one always deletes
        // it.
        removed = true;
        if (call != null) {
            call.cancel();
        }
        new File(progress.filePath).delete();
        OkDownload.getInstance().getTaskMap().remove(progress.tag);
        progress.status = Progress.NONE;
        for (DownloadListener l : new ArrayList<>(listeners)) {
            l.onRemove(progress);
        }
    }

    private void download() {
        File file = new File(progress.filePath);
        try {
            call = request.getRawCall();
            okhttp3.Response response = call.execute();
            try {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                progress.status = Progress.LOADING;
                progress.totalSize = response.body().contentLength();
                progress.currentSize = 0;
                tell(l -> l.onProgress(progress));
                file.getParentFile().mkdirs();
                InputStream in = response.body().byteStream();
                // Writes from byte 0 over any partial file, where OkServer resumes with a Range
                // request; there is no pause() here.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long lastTime = System.nanoTime();
                    long lastSize = 0;
                    int n;
                    while (!removed && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        progress.currentSize += n;
                        long now = System.nanoTime();
                        if (now - lastTime >= 300000000L) {
                            progress.speed = (progress.currentSize - lastSize) * 1000000000L / (now - lastTime);
                            progress.fraction = progress.totalSize > 0 ? (float) progress.currentSize / progress.totalSize : 0;
                            lastTime = now;
                            lastSize = progress.currentSize;
                            tell(l -> l.onProgress(progress));
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                response.close();
            }
            if (removed) {
                file.delete();
                return;
            }
            progress.totalSize = progress.currentSize;
            progress.fraction = 1;
            progress.status = Progress.FINISH;
            tell(l -> l.onFinish(file, progress));
        } catch (IOException e) {
            if (removed) {
                return;
            }
            progress.status = Progress.ERROR;
            progress.exception = e;
            tell(l -> l.onError(progress));
        }
    }

    private interface Event {
        void send(DownloadListener listener);
    }

    // Calls every listener on the main thread, unless the task has been removed by then.
    private void tell(final Event event) {
        Runnable r = () -> {
            if (removed) {
                return;
            }
            for (DownloadListener l : new ArrayList<>(listeners)) {
                event.send(l);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
