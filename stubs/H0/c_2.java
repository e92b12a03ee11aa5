// Stand-in for PRDownloader's DownloadRunnable (PRDownloader is not served by the registries).
// Downloads the request's url into its directory and file name over HttpURLConnection, resuming a
// partial file with a Range request, and reports progress and the outcome to the request's
// listeners on this thread. A request whose status turns 3 (paused) or 5 (cancelled) stops
// without a callback and keeps its partial file.
package H0;

import app.info.UpdateInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

public final class c_2 implements Runnable {
    public final J0.b_2 request;

    public c_2(J0.b_2 request) {
        this.request = request;
    }

    @Override
    public void run() {
        J0.b_2 request = this.request;
        if (request.n != 1) return;
        request.n = 2;
        HttpURLConnection connection = null;
        try {
            File file = new File(request.b, request.c);
            long done = file.isFile() ? file.length() : 0L;
            connection = a_2.f.d.open(request, done);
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
                        if (request.n != 2) return;
                        output.write(buffer, 0, read);
                        done += read;
                        long now = System.nanoTime();
                        if (request.k != null && now - lastReport > 150_000_000L) {
                            lastReport = now;
                            request.k.onProgress(new UpdateInfo(done, total));
                        }
                    }
                    output.getFD().sync();
                }
            }
            if (request.n != 2) return;
            if (request.k != null) request.k.onProgress(new UpdateInfo(done, total));
            request.n = 4;
            b_2.B().o.remove(request.m);
            if (request.l != null) request.l.onDownloadComplete();
        } catch (Exception e) {
            if (request.n != 2) return;
            request.n = 6;
            b_2.B().o.remove(request.m);
            if (request.l != null) request.l.onError(e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
