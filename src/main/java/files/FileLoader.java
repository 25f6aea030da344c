package files;

/**
 * The callbacks of file downloads.
 */
public final class FileLoader {

    /** Receives a downloaded file: its bytes (null when the download failed), its type and its ETag. */
    public interface DataListener {
        void processData(byte[] data, String contentType, String etag);
    }

    private FileLoader() {
    }
}
