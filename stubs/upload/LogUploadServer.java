package stubs.upload;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the log-upload server that the crash screen sends its error report to: a small HTTP server on
 * 127.0.0.1 that keeps, in memory, the body of each POST to /upload and answers 200 with the upload's number.
 * The app's upload address is its LOG_UPLOAD_URL setting, pointed at {@link #url()}.
 */
public class LogUploadServer {

    private final List<String> m_uploads = Collections.synchronizedList(new ArrayList<>());
    private HttpServer m_server;

    /** Starts on the port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/upload", exchange -> {
            int code;
            String answer;
            if ("POST".equals(exchange.getRequestMethod())) {
                m_uploads.add(read(exchange.getRequestBody()));
                code = 200;
                answer = "upload " + m_uploads.size() + "\n";
            } else {
                code = 405;
                answer = "POST only\n";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        m_server.start();
        return port();
    }

    public int port() {
        return m_server.getAddress().getPort();
    }

    /** The address to set as the app's LOG_UPLOAD_URL. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/upload";
    }

    /** The bodies received so far, oldest first. */
    public List<String> uploads() {
        synchronized (m_uploads) {
            return new ArrayList<>(m_uploads);
        }
    }

    public void stop() {
        if (m_server != null) {
            m_server.stop(0);
            m_server = null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** Runs the stand-in alone: {@code LogUploadServer [port]}. */
    public static void main(String[] args) throws IOException {
        LogUploadServer server = new LogUploadServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("LogUploadServer listening: " + server.url());
    }
}
