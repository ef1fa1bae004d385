/*
 * Stand-in for the afinal library's net.tsz.afinal.http.AjaxParams, written for this project
 * (afinal is not served on any registry). Not the real library: form fields for FinalHttp.post,
 * sent as application/x-www-form-urlencoded, or as multipart/form-data once a File is put.
 */
package net.tsz.afinal.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/************************************************************
 ******** 替身: afinal 的请求参数
 ************************************************************/

public class AjaxParams {

    private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
    private final Map<String, File> fileParams = new LinkedHashMap<String, File>();
    private final String boundary = "----AjaxParams" + Long.toHexString(System.nanoTime())
            + Long.toHexString(Double.doubleToLongBits(Math.random()));

    /**
     * 文本参数 (key 或 value 为 null 时忽略)
     */
    public void put(String key, String value) {
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
    }

    /**
     * 文件参数: 请求改为 multipart/form-data
     */
    public void put(String key, File file) throws FileNotFoundException {
        // A null file throws FileNotFoundException in this stub; afinal's put(String, File) opens
        // a FileInputStream on the file straight away, so a null file there gives a
        // NullPointerException instead.
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(file == null ? "null" : file.getPath());
        }
        if (key != null) {
            fileParams.put(key, file);
        }
    }

    /**
     * 请求体的 Content-Type (FinalHttp 用)
     */
    public String getContentType(String charset) {
        if (fileParams.isEmpty()) {
            return "application/x-www-form-urlencoded; charset=" + charset;
        }
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * 以 charset 编码的请求体 (FinalHttp 用)
     */
    public byte[] getBody(String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (fileParams.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), charset))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), charset));
            }
            out.write(sb.toString().getBytes("US-ASCII"));
            return out.toByteArray();
        }
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n").getBytes(charset));
            out.write(entry.getValue().getBytes(charset));
            out.write("\r\n".getBytes(charset));
        }
        for (Map.Entry<String, File> entry : fileParams.entrySet()) {
            File file = entry.getValue();
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (type == null) {
                type = "application/octet-stream";
            }
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: " + type + "\r\n\r\n").getBytes(charset));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            out.write("\r\n".getBytes(charset));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(charset));
        return out.toByteArray();
    }
}
