// Stand-in for PRDownloader's configuration holder (PRDownloader is not served by the registries).
package com.downloader.internal;

import com.downloader.core.Core;
import com.downloader.httpclient.DefaultHttpClient;

public final class ComponentHolder {
    public static final ComponentHolder instance = new ComponentHolder();

    /** Read and connect timeouts in milliseconds. */
    public int readTimeout, connectTimeout;
    /** User agent of requests that set none. */
    public String userAgent;
    /** Opens the connections. */
    public DefaultHttpClient httpClient;
    /** Download database helper. */
    public Core database;
}
