/*
 * Stand-in for the afinal library's net.tsz.afinal.http.HttpHandler, written for this project
 * (afinal is not served on any registry). Not the real library: the handle FinalHttp.download
 * returns, whose stop() cancels the download (no further callbacks are made).
 */
package net.tsz.afinal.http;

/************************************************************
 ******** 替身: afinal 的请求句柄
 ************************************************************/

public class HttpHandler {

    private volatile boolean stop = false;

    /**
     * 停止下载: 之后不再调用任何回调
     */
    public void stop() {
        stop = true;
    }

    /**
     * 是否已停止 (FinalHttp 用)
     */
    public boolean isStop() {
        return stop;
    }
}
