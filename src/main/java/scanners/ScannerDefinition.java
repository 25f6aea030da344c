package scanners;

import org.json.JSONObject;

/**
 * A scanner to create or run: its id and its parameters.
 */
public interface ScannerDefinition {
    String getId();

    JSONObject getContent();
}
