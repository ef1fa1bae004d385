/*
 * Stand-in for the afinal library's net.tsz.afinal.FinalHttp, written for this project (afinal is
 * not served on any registry). Not the real library: only the members the app calls.
 * Real HTTP with HttpURLConnection on background threads; every callback runs on the main thread.
 * Each instance keeps its own cookies (its own java.net.CookieManager, applied by hand, the JVM-wide
 * CookieHandler is left alone) and follows redirects itself so that cookies set by a redirect are kept.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tsz.afinal.http.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/************************************************************
 ******** 替身: afinal 的网络请求
 ************************************************************/

public class FinalHttp {

    private static final int MAX_REDIRECTS = 5;
    private static final long LOADING_INTERVAL = 200; //下载进度回调的最小间隔 (毫秒)

    /**
     * A cached pool starts a new daemon thread whenever none is idle, so every request runs at
     * once; afinal's FinalHttp runs its requests on a fixed pool of three threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "FinalHttp #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    private volatile String charset = "UTF-8";
    private volatile int timeout = 10000;

    /**
     * 请求参数和应答的字符集 (默认 UTF-8)
     */
    public void configCharset(String charSet) {
        this.charset = charSet;
    }

    /**
     * 连接和读取的超时 (毫秒)
     */
    public void configTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * GET: onSuccess 得到应答文本 (String)
     */
    public <T> void get(String url, AjaxCallBack<T> callBack) {
        sendText(url, null, callBack);
    }

    /**
     * POST 表单: onSuccess 得到应答文本 (String)
     */
    public <T> void post(String url, AjaxParams params, AjaxCallBack<T> callBack) {
        sendText(url, params == null ? new AjaxParams() : params, callBack);
    }

    /**
     * 下载到 target: onLoading(总长度, 已下载) 报告进度, onSuccess 得到文件; 返回的 HttpHandler.stop() 取消下载
     */
    public HttpHandler download(final String url, final String target, final AjaxCallBack<File> callBack) {
        final HttpHandler handler = new HttpHandler();
        final Handler main = new Handler(Looper.getMainLooper());
        deliver(main, handler, new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = connect(url, null);
                    final long total = connection.getContentLength();
                    final File file = new File(target);
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    long current = 0;
                    try {
                        byte[] buffer = new byte[8192];
                        long last = 0;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            if (handler.isStop()) {
                                return;
                            }
                            out.write(buffer, 0, n);
                            current += n;
                            long now = System.currentTimeMillis();
                            if (now - last >= LOADING_INTERVAL) {
                                last = now;
                                postLoading(main, handler, callBack, total, current);
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    if (handler.isStop()) {
                        return;
                    }
                    postLoading(main, handler, callBack, total, current);
                    deliver(main, handler, new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(file);
                        }
                    });
                } catch (Exception e) {
                    if (!handler.isStop()) {
                        postFailure(main, handler, callBack, e);
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
        return handler;
    }

    private <T> void sendText(final String url, final AjaxParams params, final AjaxCallBack<T> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        deliver(main, null, new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = connect(url, params);
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    final String body = new String(out.toByteArray(), charset);
                    deliver(main, null, new Runnable() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void run() {
                            callBack.onSuccess((T) body);
                        }
                    });
                } catch (Exception e) {
                    postFailure(main, null, callBack, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * 发出请求 (params 为 null 时 GET, 否则 POST), 带上本实例的 Cookie, 自己跟随重定向;
     * 返回 2xx 的连接, 其他状态抛出 StatusException
     */
    private HttpURLConnection connect(String url, AjaxParams params) throws IOException {
        String charSet = charset;
        int time = timeout;
        byte[] body = params == null ? null : params.getBody(charSet);
        String contentType = params == null ? null : params.getContentType(charSet);
        URL current = new URL(url);
        // Each request is made once, and an IOException goes straight to onFailure, whereas
        // afinal's FinalHttp retries a failed request up to five times.
        for (int redirects = 0; ; redirects++) {
            URI uri;
            try {
                uri = current.toURI();
            } catch (URISyntaxException e) {
                throw new IOException(e.getMessage());
            }
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(time);
            connection.setReadTimeout(time);
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, List<String>> entry
                    : cookieManager.get(uri, new HashMap<String, List<String>>()).entrySet()) {
                if ("Cookie".equalsIgnoreCase(entry.getKey())) {
                    for (String value : entry.getValue()) {
                        if (cookie.length() > 0) {
                            cookie.append("; ");
                        }
                        cookie.append(value);
                    }
                }
            }
            if (cookie.length() > 0) {
                connection.setRequestProperty("Cookie", cookie.toString());
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int code;
            try {
                code = connection.getResponseCode();
                cookieManager.put(uri, connection.getHeaderFields());
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && code != 304 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                current = new URL(current, location);
                if (code != 307 && code != 308) {
                    body = null; //301/302/303: 改用 GET
                }
                continue;
            }
            if (code < 200 || code >= 300) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new StatusException(code, message);
            }
            return connection;
        }
    }

    private static void deliver(Handler main, final HttpHandler handler, final Runnable runnable) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (handler == null || !handler.isStop()) {
                    runnable.run();
                }
            }
        });
    }

    private static void postLoading(Handler main, HttpHandler handler, final AjaxCallBack<File> callBack,
                                    long total, final long current) {
        final long count = total >= 0 ? total : current; //长度未知时按已下载的长度
        deliver(main, handler, new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(count, current);
            }
        });
    }

    private static void postFailure(Handler main, HttpHandler handler, final AjaxCallBack<?> callBack,
                                    final Exception e) {
        final int code = e instanceof StatusException ? ((StatusException) e).code : 0;
        final String message = e.getMessage() != null ? e.getMessage() : e.toString();
        deliver(main, handler, new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(e, code, message);
            }
        });
    }

    /**
     * 非 2xx 的应答
     */
    private static class StatusException extends IOException {
        final int code;

        StatusException(int code, String message) {
            super("HTTP " + code + (message != null ? " " + message : ""));
            this.code = code;
        }
    }
}
