package scanners;

import messages.MessageRequest;

/**
 * Asks the server for the instruments (and their scanner parameters) a new scanner can use ("si").
 */
public class InstrumentsRequest extends MessageRequest {
    public static final String TYPE = "si";

    public InstrumentsRequest() {
        super(TYPE);
        addStandardTags();
    }

    /** Told when the instruments are loaded, or why they could not be. */
    public interface Listener {
        void onLoaded();

        void onError(String errorMessage);
    }
}
