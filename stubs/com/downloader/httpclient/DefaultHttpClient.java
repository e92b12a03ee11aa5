// Stand-in for PRDownloader's DefaultHttpClient (PRDownloader is not served by the registries):
// opens the request's connection with its timeouts and user agent, from a byte offset.
package com.downloader.httpclient;

import com.downloader.internal.ComponentHolder;
import com.downloader.request.DownloadRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpClient {
    public HttpURLConnection open(DownloadRequest request, long from) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        connection.setReadTimeout(request.readTimeout);
        connection.setConnectTimeout(request.connectTimeout);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", request.userAgent != null ? request.userAgent : ComponentHolder.instance.userAgent);
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (from > 0) connection.setRequestProperty("Range", "bytes=" + from + "-");
        return connection;
    }
}
