// Stand-in for PRDownloader's DownloadRunnable (PRDownloader is not served by the registries).
// Downloads the request's url into its directory and file name over HttpURLConnection, resuming a
// partial file with a Range request, and reports progress and the outcome to the request's
// listeners on this thread. A request whose status turns 3 (paused) or 5 (cancelled) stops
// without a callback and keeps its partial file.
package com.downloader.internal;

import app.info.UpdateInfo;

import com.downloader.request.DownloadRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

public final class DownloadRunnable implements Runnable {
    public final DownloadRequest request;

    public DownloadRunnable(DownloadRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        if (request.status != 1) return;
        request.status = 2;
        HttpURLConnection connection = null;
        try {
            File file = new File(request.dirPath, request.fileName);
            long done = file.isFile() ? file.length() : 0L;
            connection = ComponentHolder.instance.httpClient.open(request, done);
            int code = connection.getResponseCode();
            long total;
            if (code == 416 && done > 0) {
                // The partial file already holds every byte the server has.
                total = done;
            } else {
                if (code == 200) done = 0L;
                else if (code != 206) throw new IOException("Download HTTP " + code);
                long length = connection.getContentLengthLong();
                total = length < 0 ? -1L : done + length;
                try (InputStream input = connection.getInputStream();
                     RandomAccessFile output = new RandomAccessFile(file, "rw")) {
                    output.setLength(done);
                    output.seek(done);
                    byte[] buffer = new byte[64 * 1024];
                    long lastReport = 0L;
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        if (request.status != 2) return;
                        output.write(buffer, 0, read);
                        done += read;
                        long now = System.nanoTime();
                        if (request.onProgressListener != null && now - lastReport > 150_000_000L) {
                            lastReport = now;
                            request.onProgressListener.onProgress(new UpdateInfo(done, total));
                        }
                    }
                    output.getFD().sync();
                }
            }
            if (request.status != 2) return;
            if (request.onProgressListener != null) request.onProgressListener.onProgress(new UpdateInfo(done, total));
            request.status = 4;
            DownloadRequestQueue.getInstance().currentRequestMap.remove(request.downloadId);
            if (request.onDownloadListener != null) request.onDownloadListener.onDownloadComplete();
        } catch (Exception e) {
            if (request.status != 2) return;
            request.status = 6;
            DownloadRequestQueue.getInstance().currentRequestMap.remove(request.downloadId);
            if (request.onDownloadListener != null) request.onDownloadListener.onError(e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
