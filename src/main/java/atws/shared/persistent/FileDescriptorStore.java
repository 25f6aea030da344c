package atws.shared.persistent;

import utils.AppLog;

/**
 * Web-app files the server sends (a name, a version or descriptor, the content), kept so that a file is downloaded
 * again only when its version changes.
 */
public class FileDescriptorStore {

    private static final FileDescriptorStore s_instance = new FileDescriptorStore();

    public static FileDescriptorStore getInstance() {
        return s_instance;
    }

    private static ColumnDataStore store() {
        return ColumnDataStore.instance();
    }

    public void store(String name, String version, String content) {
        if (store().writeFile(name, content)) {
            store().put("descriptor." + name, version);
        }
    }

    public void save(String name, String descriptor, String content) {
        store(name, descriptor, content);
    }

    /** The stored version of the file, or null when it is not stored. */
    public String getDescriptor(String name) {
        return AppLog.isNotEmpty(getContent(name)) ? store().get("descriptor." + name) : null;
    }

    public String getVersion(String name) {
        return getDescriptor(name);
    }

    public String getContent(String name) {
        return store().readFile(name);
    }
}
