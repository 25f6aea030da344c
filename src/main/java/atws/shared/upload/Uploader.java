package atws.shared.upload;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import utils.AppLog;

import atws.shared.R;
import atws.app.TwsApp;
import atws.shared.app.AccountInfo;
import atws.shared.persistent.PersistentSettings;

/**
 * Sends the error report (the startup error and the system log) to the log-upload address, a setting.
 */
public class Uploader {

    /** The version line that heads every report. */
    public static final String VERSION = "8.4.251";

    /**
     * Uploads the report on a background thread, then runs onDone or, when the upload fails (no address set, no
     * answer, an error status), onFailed on the main thread.
     */
    public static void uploadErrorReport(Activity activity, final Runnable onDone, final Runnable onFailed) {
        final String url = PersistentSettings.instance != null ? PersistentSettings.instance.getLogUploadUrl() : null;
        new Thread("ErrorReportUpload") {
            @Override public void run() {
                boolean ok = false;
                try {
                    ok = AppLog.isNotEmpty(url) && post(url, buildReport());
                } catch (IOException e) {
                    Log.e("aTws", "Error report upload to " + url + " failed", e);
                }
                Runnable next = ok ? onDone : onFailed;
                if (next != null) {
                    AccountInfo.post(next);
                }
            }
        }.start();
    }

    private static String buildReport() {
        StringBuilder sb = new StringBuilder(VERSION).append("\n\n");
        Throwable error = TwsApp.instance() != null ? TwsApp.instance().getStartupError() : null;
        if (error != null) {
            sb.append(Log.getStackTraceString(error)).append("\n\n");
        }
        try {
            sb.append(getSystemLog());
        } catch (IOException e) {
            // no system log here: the app's own recent log lines go instead
            sb.append(AppLog.getLogText());
        }
        return sb.toString();
    }

    private static boolean post(String address, String text) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
        try {
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream os = con.getOutputStream();
            try {
                os.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                os.close();
            }
            int code = con.getResponseCode();
            AppLog.log("Error report upload: HTTP " + code, true);
            return code >= 200 && code < 300;
        } finally {
            con.disconnect();
        }
    }

    /** This process's entries of the system log; throws when the system log can't be read. */
    public static String getSystemLog() throws IOException {
        Process p = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "--pid=" + android.os.Process.myPid())
                .redirectErrorStream(true).start();
        try (InputStream in = p.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            p.destroy();
        }
    }

    /** Asks whether to send the error report. */
    public static Dialog createPromptDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.CRASH_UPLOAD_PROMPT)
                .setPositiveButton(R.string.CRASH_UPLOAD, (dialog, which) -> uploadErrorReport(activity, null, null))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
