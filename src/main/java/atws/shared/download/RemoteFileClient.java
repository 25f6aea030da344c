package atws.shared.download;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import utils.AppLog;

import files.FileLoader;

/**
 * Downloads a file over HTTP on a background thread and hands its bytes (null on failure), type and ETag to the
 * listener.
 */
public class RemoteFileClient {

    /** Asks whether the file changed: the listener gets no bytes, only the server's ETag (the held one when unchanged). */
    public static void checkEtag(String url, String etag, FileLoader.DataListener listener) {
        download(etag, url, (data, type, newEtag) -> listener.processData(null, type, newEtag));
    }

    /** @param etag the ETag of the copy already held (the server answers 304 when unchanged), or null */
    public static void download(final String etag, final String url, final FileLoader.DataListener listener) {
        new Thread("RemoteFileClient") {
            @Override public void run() {
                byte[] data = null;
                String type = null;
                String newEtag = null;
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(url).openConnection();
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(15000);
                    if (etag != null) {
                        con.setRequestProperty("If-None-Match", etag);
                    }
                    newEtag = con.getHeaderField("ETag");
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        type = con.getContentType();
                        try (InputStream in = con.getInputStream()) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            for (int n; (n = in.read(buf)) > 0; ) {
                                out.write(buf, 0, n);
                            }
                            data = out.toByteArray();
                        }
                    }
                } catch (Exception e) {
                    AppLog.err("Download of " + url + " failed", e);
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
                listener.processData(data, type, newEtag);
            }
        }.start();
    }
}
