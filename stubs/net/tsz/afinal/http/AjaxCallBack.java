/*
 * Stand-in for the afinal library's net.tsz.afinal.http.AjaxCallBack, written for this project
 * (afinal is not served on any registry). Not the real library: only the members the app calls.
 * FinalHttp calls every method on the main thread.
 */
package net.tsz.afinal.http;

/************************************************************
 ******** 替身: afinal 的请求回调 (在主线程调用)
 ************************************************************/

public abstract class AjaxCallBack<T> {

    /**
     * 请求开始之前
     */
    public void onStart() {
    }

    /**
     * 下载进行中: count 为总长度, current 为已下载的长度
     */
    public void onLoading(long count, long current) {
    }

    /**
     * 请求成功: get/post 给出按所设字符集解码的文本 (String), download 给出下载的文件
     */
    public void onSuccess(T t) {
    }

    /**
     * 请求失败: errorNo 为 HTTP 状态码 (非 2xx), 网络错误时为 0
     */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
