package com.melrolia.cloudagent.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.melrolia.cloudagent.CloudAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the cloud agent's service (action com.melrolia.cloudagent.service.ICloudService).
 * Like a remote service it answers each request later, from its own threads, through the
 * ICloudServiceCallBack registered for the request's appid; transfers run on a thread of their
 * own, chunk by chunk with progress, and can be cancelled while queued or running.
 */
public class CloudAgentService extends Service {
    private static final int SUCCESS = 0, FAIL = 1, FILENOTFOUND = 2, NOTHUMBNAIL = 4,
            DOWNLOADING = 6, UPLOADING = 7, DOWNLOAD_CANCEL = 8, UPLOAD_CANCEL = 9,
            NOLOGININFO = 10, STORAGEERROR = 13;
    private static final int CHUNK = 16 * 1024;

    private HandlerThread mThread, mTransferThread;
    private Handler mHandler, mTransferHandler;
    private final Map<String, Integer> mServers = new ConcurrentHashMap<String, Integer>();
    private final Map<String, List<ICloudServiceCallBack>> mCallbacks =
            new HashMap<String, List<ICloudServiceCallBack>>();
    private final List<Transfer> mTransfers = new CopyOnWriteArrayList<Transfer>();

    private static class Transfer {
        final String key;
        volatile boolean cancelled;
        volatile int progress;

        Transfer(String key) {
            this.key = key;
        }
    }

    private interface Answer {
        void to(ICloudServiceCallBack cb) throws RemoteException;
    }

    private interface Progress {
        void at(int percent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread("CloudAgent");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mTransferThread = new HandlerThread("CloudAgentTransfer");
        mTransferThread.start();
        mTransferHandler = new Handler(mTransferThread.getLooper());
    }

    @Override
    public void onDestroy() {
        mThread.quit();
        mTransferThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static CloudAgent agent() {
        return CloudAgent.get();
    }

    private String server(String appid) {
        Integer id = mServers.get(appid);
        return id == null ? null : CloudAgent.serverName(id);
    }

    /** Whether the appid's server is known and signed in, and the path lies in its cloud. */
    private int check(String appid, String path) {
        String server = server(appid);
        if (server == null) {
            return FAIL;
        }
        if (agent().accountId(server) < 0) {
            return NOLOGININFO;
        }
        if (path != null && !path.equals("/" + server) && !path.startsWith("/" + server + "/")) {
            return FILENOTFOUND;
        }
        return SUCCESS;
    }

    private void answer(String appid, Answer answer) {
        List<ICloudServiceCallBack> callbacks;
        synchronized (mCallbacks) {
            List<ICloudServiceCallBack> list = mCallbacks.get(appid);
            callbacks = list == null ? new ArrayList<ICloudServiceCallBack>()
                    : new ArrayList<ICloudServiceCallBack>(list);
        }
        for (ICloudServiceCallBack cb : callbacks) {
            try {
                answer.to(cb);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static long bytes(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long sum = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                sum += bytes(child);
            }
        }
        return sum;
    }

    private static boolean deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        return file.delete();
    }

    private static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[CHUNK];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /** Copies chunk by chunk; false when cancelled, leaving the target as it was. */
    private static boolean transfer(File from, File to, Transfer t, Progress progress) throws IOException {
        File part = new File(to.getPath() + ".part");
        to.getParentFile().mkdirs();
        long total = from.length(), done = 0;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[CHUNK];
            int n;
            while (!t.cancelled && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                t.progress = (int) (done * 100 / total);
                progress.at(t.progress);
            }
        }
        if (t.cancelled) {
            part.delete();
            return false;
        }
        return part.renameTo(to);
    }

    /** Writes the image scaled to fit width x height, in the format its name tells. */
    private static boolean writeThumbnail(File src, File thumb, int width, int height) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src.getPath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return false;
        }
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(src.getPath(), opts);
        if (bitmap == null) {
            return false;
        }
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(),
                (float) height / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        thumb.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(thumb)) {
            return bitmap.compress(thumb.getName().toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private final ICloudService.Stub mBinder = new ICloudService.Stub() {
        @Override
        public void setCloudServer(String appid, int serverId) {
            mServers.put(appid, serverId);
        }

        @Override
        public boolean hasLoginAccount(int serverId) {
            String server = CloudAgent.serverName(serverId);
            return server != null && agent().accountId(server) >= 0;
        }

        /** The sign-in is a plain stand-in: it records an account and tells every client. */
        @Override
        public void doAuth(final String appid, final int serverId) {
            mServers.put(appid, serverId);
            mHandler.post(() -> {
                agent().signIn(CloudAgent.serverName(serverId));
                List<ICloudServiceCallBack> told = new ArrayList<ICloudServiceCallBack>();
                synchronized (mCallbacks) {
                    for (List<ICloudServiceCallBack> list : mCallbacks.values()) {
                        for (ICloudServiceCallBack cb : list) {
                            if (!told.contains(cb)) {
                                told.add(cb);
                            }
                        }
                    }
                }
                for (ICloudServiceCallBack cb : told) {
                    try {
                        cb.serverLoginout();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void registerCallback(String appid, ICloudServiceCallBack callback) {
            synchronized (mCallbacks) {
                List<ICloudServiceCallBack> list = mCallbacks.get(appid);
                if (list == null) {
                    list = new ArrayList<ICloudServiceCallBack>();
                    mCallbacks.put(appid, list);
                }
                if (!list.contains(callback)) {
                    list.add(callback);
                }
            }
        }

        @Override
        public void unregisterCallback(String appid, ICloudServiceCallBack callback) {
            synchronized (mCallbacks) {
                List<ICloudServiceCallBack> list = mCallbacks.get(appid);
                if (list != null) {
                    list.remove(callback);
                }
            }
        }

        @Override
        public void reqFileList(final String appid, final String folder) {
            mHandler.post(() -> {
                int status = check(appid, folder);
                if (status == SUCCESS) {
                    agent().list(server(appid), folder);
                }
                final int result = status;
                answer(appid, cb -> cb.resListFiles(appid, result));
            });
        }

        @Override
        public void reqThumbnail(final String appid, final String path, final int width, final int height) {
            mHandler.post(() -> {
                int status = check(appid, path);
                File src = agent().file(path);
                File thumb = new File(getCacheDir(), "cloudagent/thumbnail" + path);
                try {
                    if (status == SUCCESS) {
                        status = !src.isFile() ? FILENOTFOUND
                                : writeThumbnail(src, thumb, width, height) ? SUCCESS : NOTHUMBNAIL;
                    }
                } catch (IOException e) {
                    status = FAIL;
                }
                if (status == SUCCESS) {
                    agent().setLocal(server(appid), path, "thumbnailfilepath", thumb.getPath());
                }
                final int result = status;
                answer(appid, cb -> cb.resThumbnailPath(appid, result, thumb.getPath()));
            });
        }

        @Override
        public void reqOpenFile(final String appid, final String path) {
            mHandler.post(() -> {
                int status = check(appid, path);
                File src = agent().file(path);
                File local = new File(getCacheDir(), "cloudagent/open" + path);
                try {
                    if (status == SUCCESS) {
                        status = src.isFile() ? SUCCESS : FILENOTFOUND;
                    }
                    if (status == SUCCESS) {
                        copy(src, local);
                        agent().setLocal(server(appid), path, "localfilepath", local.getPath());
                    }
                } catch (IOException e) {
                    status = FAIL;
                }
                final int result = status;
                final String mime = result == SUCCESS ? CloudAgent.mimeType(path) : null;
                answer(appid, cb -> cb.resOpenFile(appid, result, local.getPath(), mime));
            });
        }

        @Override
        public void reqDelete(final String appid, final String path) {
            mHandler.post(() -> {
                int status = check(appid, path);
                File file = agent().file(path);
                if (status == SUCCESS) {
                    status = !file.exists() ? FILENOTFOUND : deleteAll(file) ? SUCCESS : FAIL;
                }
                if (status == SUCCESS) {
                    agent().forget(server(appid), path);
                }
                final int result = status;
                answer(appid, cb -> cb.resDelete(appid, result));
            });
        }

        @Override
        public void reqRename(final String appid, final String oriPath, final String newPath) {
            mHandler.post(() -> {
                int status = check(appid, oriPath);
                if (status == SUCCESS) {
                    status = check(appid, newPath);
                }
                File from = agent().file(oriPath), to = agent().file(newPath);
                if (status == SUCCESS) {
                    status = !from.exists() ? FILENOTFOUND : to.exists() || !from.renameTo(to) ? FAIL : SUCCESS;
                }
                if (status == SUCCESS) {
                    agent().forget(server(appid), oriPath);
                    agent().list(server(appid), newPath);
                }
                final int result = status;
                answer(appid, cb -> cb.resRename(appid, result, newPath));
            });
        }

        @Override
        public void reqCreateFolder(final String appid, final String path) {
            mHandler.post(() -> {
                int status = check(appid, path);
                File dir = agent().file(path);
                if (status == SUCCESS) {
                    status = dir.isDirectory() || dir.mkdirs() ? SUCCESS : FAIL;
                }
                if (status == SUCCESS) {
                    agent().put(server(appid), path, dir);
                }
                final int result = status;
                answer(appid, cb -> cb.resCreateFolder(appid, result, path));
            });
        }

        @Override
        public void reqQuota(final String appid) {
            mHandler.post(() -> {
                final int status = check(appid, null);
                final long used = status == SUCCESS ? bytes(agent().folder(server(appid))) : 0;
                final long limit = status == SUCCESS ? agent().limit() : 0;
                answer(appid, cb -> cb.resQuota(appid, status, used, limit));
            });
        }

        /** Sends the local file into the cloud folder, keeping its name. */
        @Override
        public void reqUploadFileToCloud(final String appid, final String source, final String folder) {
            final Transfer t = new Transfer(appid + "|" + folder);
            mTransfers.add(t);
            mTransferHandler.post(() -> {
                int status = check(appid, folder);
                File src = new File(source);
                final String target = folder + "/" + src.getName();
                File dst = agent().file(target);
                try {
                    if (status == SUCCESS && !src.isFile()) {
                        status = FILENOTFOUND;
                    }
                    if (status == SUCCESS && bytes(agent().folder(server(appid))) - (dst.isFile() ? dst.length() : 0)
                            + src.length() > agent().limit()) {
                        status = STORAGEERROR;
                    }
                    if (status == SUCCESS) {
                        status = !t.cancelled && transfer(src, dst, t, p -> answer(appid,
                                cb -> cb.resUploadprogress(appid, UPLOADING, p, source, target)))
                                ? SUCCESS : t.cancelled ? UPLOAD_CANCEL : FAIL;
                    }
                } catch (IOException e) {
                    status = FAIL;
                }
                mTransfers.remove(t);
                final int result = status;
                if (result == UPLOAD_CANCEL) {
                    answer(appid, cb -> cb.resUploadcancel(appid, UPLOAD_CANCEL, t.progress, source, target));
                } else {
                    answer(appid, cb -> cb.resUploaded(appid, result, target));
                }
            });
        }

        /** Fetches the cloud file into the local folder, keeping its name. */
        @Override
        public void reqDownloadFileFromCloud(final String appid, final String path, final String localFolder) {
            final Transfer t = new Transfer(appid + "|" + path);
            mTransfers.add(t);
            mTransferHandler.post(() -> {
                int status = check(appid, path);
                File src = agent().file(path);
                File dst = new File(localFolder, name(path));
                try {
                    if (status == SUCCESS && !src.isFile()) {
                        status = FILENOTFOUND;
                    }
                    if (status == SUCCESS) {
                        status = !t.cancelled && transfer(src, dst, t, p -> answer(appid,
                                cb -> cb.resDownloadprogress(appid, DOWNLOADING, p, path, dst.getPath())))
                                ? SUCCESS : t.cancelled ? DOWNLOAD_CANCEL : FAIL;
                    }
                } catch (IOException e) {
                    status = FAIL;
                }
                mTransfers.remove(t);
                final int result = status;
                if (result == DOWNLOAD_CANCEL) {
                    answer(appid, cb -> cb.resDownloadcancel(appid, DOWNLOAD_CANCEL, t.progress, path, dst.getPath()));
                } else {
                    answer(appid, cb -> cb.resDownloaded(appid, result, dst.getPath()));
                }
            });
        }

        /** Cancels the queued or running uploads into that cloud folder. */
        @Override
        public void reqCancelUpload(String appid, String folder) {
            cancel(appid + "|" + folder);
        }

        @Override
        public void reqCanceldownload(String appid, String path) {
            cancel(appid + "|" + path);
        }

        private void cancel(String key) {
            for (Transfer t : mTransfers) {
                if (t.key.equals(key)) {
                    t.cancelled = true;
                }
            }
        }
    };
}
