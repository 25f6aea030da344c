package ccp;

import java.util.Collections;
import java.util.List;

import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * A request to the cloud storage of scanners ("sn"): ACTION, then one block per scanner (ID,
 * SERVER_NAME, HASH, PARAMS) like WatchlistRequest. Params and get replies carry the scanner's
 * parameters as JSON (JSON_PAYLOAD) with SERVER_NAME and HASH.
 */
public class ScannerRequest extends MessageRequest {
    public static final String TYPE = "sn";

    private ScannerRequest(ScannerAction action, List<? extends WatchlistItem> items, boolean content) {
        super(TYPE);
        addStandardTags();
        add(FieldKeys.ACTION.create(action.code()));
        WatchlistRequest.addItems(this, items, content);
    }

    private static List<WatchlistItem> one(final String id, final String hash) {
        return Collections.<WatchlistItem>singletonList(new ScannerDescriptor() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getHash() {
                return hash;
            }
        });
    }

    /** Lists the stored scanners, sending the ids and hashes known here. */
    public static ScannerRequest listRequest(List<WatchlistItem> items) {
        return new ScannerRequest(ScannerAction.LIST, items, false);
    }

    /** Registers scanners (with content when the items have it). */
    public static ScannerRequest createRequest(List<WatchlistItem> items) {
        return new ScannerRequest(ScannerAction.CREATE, items, true);
    }

    public static ScannerRequest saveRequest(List<WatchlistItem> items) {
        return new ScannerRequest(ScannerAction.SAVE, items, true);
    }

    public static ScannerRequest deleteRequest(List<WatchlistItem> items) {
        return new ScannerRequest(ScannerAction.DELETE, items, false);
    }

    /** One scanner by id; the hash (may be null) lets the server skip an unchanged one. */
    public static ScannerRequest scannerRequest(String id, String hash) {
        return new ScannerRequest(ScannerAction.GET, one(id, hash), false);
    }

    public static ScannerRequest paramsRequest(String id) {
        return new ScannerRequest(ScannerAction.PARAMS, one(id, null), false);
    }

    public static ScannerRequest removeRequest(String id, String hash) {
        return new ScannerRequest(ScannerAction.REMOVE, one(id, hash), false);
    }
}
