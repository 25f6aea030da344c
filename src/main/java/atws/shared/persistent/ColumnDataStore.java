/*
 * Keeps downloaded data in two places: a private preferences file holds strings under prefixed
 * keys ("value.", "url.", and a user, password and read-only triple each for "saved" and "demo"),
 * and a "column_data" folder in the app's files dir holds whole files read and written as UTF-8
 * text or raw bytes. One shared instance serves the app and is rebuilt when the application
 * context changes. Alert names ride on the value store as a newline-joined list. Missing entries
 * come back as null, and read or write errors are logged and return null or false.
 */
package atws.shared.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import utils.AppLog;
import atws.shared.app.AppHolder;
import config.ServerConfig;

/**
 * The app's downloaded data: small values and links by key, data files (e.g. the columns' descriptor
 * "columns.json"), the saved login account and password, and the demo account.
 */
public class ColumnDataStore implements AlertNameStore {

    private static ColumnDataStore s_instance;

    private final Context m_context;
    private final SharedPreferences m_prefs;

    private ColumnDataStore(Context context) {
        m_context = context;
        m_prefs = context.getSharedPreferences("column_data", Context.MODE_PRIVATE);
    }

    public static synchronized ColumnDataStore instance() {
        Context context = AppHolder.instance().getContext();
        // The instance is rebuilt whenever AppHolder hands out a different context, so the
        // preferences and files always come from the current one; synchronized so that concurrent
        // callers share one build.
        if (s_instance == null || s_instance.m_context != context) {
            s_instance = new ColumnDataStore(context);
        }
        return s_instance;
    }

    public String get(String key) {
        return m_prefs.getString("value." + key, null);
    }

    public void put(String key, String value) {
        m_prefs.edit().putString("value." + key, value).apply();
    }

    /** Remembered in the order given, each once. */
    @Override
    public void saveName(String name) {
        String names = get("alert_names");
        // Both sides are wrapped in newlines so that only a whole entry matches. With stored names
        // "ab\ncd", saving "b" looks for "\nb\n" in "\nab\ncd\n", finds none, and stores
        // "ab\ncd\nb".
        if (names == null || !("\n" + names + "\n").contains("\n" + name + "\n")) {
            put("alert_names", names == null ? name : names + "\n" + name);
        }
    }

    public String getUrl(String key) {
        return m_prefs.getString("url." + key, null);
    }

    private File file(String name) {
        File dir = new File(m_context.getFilesDir(), "column_data");
        // Makes sure the folder exists before any file in it is opened.
        dir.mkdirs();
        return new File(dir, name);
    }

    /** The file's text, or null when there is none. */
    public String readFile(String name) {
        byte[] data = readBytes(name);
        return data != null ? new String(data, StandardCharsets.UTF_8) : null;
    }

    /** The file's bytes, or null when there is none. */
    public byte[] readBytes(String name) {
        File f = file(name);
        if (!f.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(f)) {
            // The array is sized from the file's length and filled until it is full or read gives
            // nothing more; copying to off trims it if the file came up short, e.g. 10 bytes
            // expected and 6 read give a 6-byte array.
            byte[] data = new byte[(int) f.length()];
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
                off += n;
            }
            return java.util.Arrays.copyOf(data, off);
        } catch (IOException e) {
            AppLog.err("ColumnDataStore: reading " + name + " failed", e);
            return null;
        }
    }

    public boolean writeFile(String name, String content) {
        return writeFile(name, content.getBytes(StandardCharsets.UTF_8));
    }

    public boolean writeFile(String name, byte[] content) {
        // Opening the stream replaces any earlier content of the file.
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            out.write(content);
            return true;
        } catch (IOException e) {
            AppLog.err("ColumnDataStore: writing " + name + " failed", e);
            return false;
        }
    }

    public boolean deleteFile(String name) {
        // Returns false when the file is absent or could not be removed.
        return file(name).delete();
    }

    public ServerConfig getSavedConfig() {
        return readConfig("saved");
    }

    /** The password saved with the account of the user (remember password), or null. */
    public String getSavedPassword(String username) {
        ServerConfig c = getSavedConfig();
        // A password comes back only when the saved account's user name matches the one given, as
        // AppLog.areEqual judges.
        return c != null && AppLog.areEqual(c.getUsername(), username) ? c.getPassword() : null;
    }

    public ServerConfig getDemoUser() {
        return readConfig("demo");
    }

    public void setDemoUser(ServerConfig config) {
        writeConfig("demo", config);
    }

    private ServerConfig readConfig(String name) {
        String user = m_prefs.getString(name + ".user", null);
        // The user key alone decides whether an account exists; without it, a stored password or
        // read-only flag is ignored.
        if (user == null) {
            return null;
        }
        return new ServerConfig(user, m_prefs.getString(name + ".password", null), m_prefs.getBoolean(name + ".readOnly", false));
    }

    private void writeConfig(String name, ServerConfig config) {
        SharedPreferences.Editor e = m_prefs.edit();
        if (config == null) {
            // Null clears all three keys, so a later read of this name returns null.
            e.remove(name + ".user").remove(name + ".password").remove(name + ".readOnly");
        } else {
            e.putString(name + ".user", config.getUsername()).putString(name + ".password", config.getPassword())
                    .putBoolean(name + ".readOnly", config.isReadOnly());
        }
        e.apply();
    }
}
