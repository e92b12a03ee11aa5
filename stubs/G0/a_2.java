// Stand-in for PRDownloader's DefaultHttpClient (PRDownloader is not served by the registries):
// opens the request's connection with its timeouts and user agent, from a byte offset.
package G0;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class a_2 {
    public HttpURLConnection open(J0.b_2 request, long from) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.a).openConnection();
        connection.setReadTimeout(request.h);
        connection.setConnectTimeout(request.i);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", request.j != null ? request.j : H0.a_2.f.c);
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (from > 0) connection.setRequestProperty("Range", "bytes=" + from + "-");
        return connection;
    }
}
