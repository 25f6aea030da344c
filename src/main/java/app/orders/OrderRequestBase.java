package app.orders;

import java.util.Hashtable;
import java.util.List;

import messages.FeatureUpdateMessage;
import messages.Field;
import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * Base of the order requests (place, preview, cancel): a request message that expects a reply.
 * Made from a reply, it is the server's answer about an order: its id, its parent's id, its
 * message and the warnings the user is to accept (KEY and NOTE pairs).
 */
public class OrderRequestBase extends MessageRequest {

    protected OrderRequestBase(String type) {
        super(type);
    }

    public OrderRequestBase(FeatureUpdateMessage reply) {
        super(reply.getType());
        for (Field f : reply.getBlock().fields()) {
            add(f);
        }
    }

    public Long getOrderId() {
        return toLong(FieldKeys.ORDER_ID.get(this));
    }

    public Long getParentOrderId() {
        return toLong(FieldKeys.PARENT_ORDER_ID.get(this));
    }

    public String getMessage() {
        return FieldKeys.MESSAGE.get(this);
    }

    /** The warnings by key, or null when there are none. */
    public Hashtable getWarnings() {
        List<String> keys = getBlock().getAll(FieldKeys.KEY.getKey());
        List<String> notes = getBlock().getAll(FieldKeys.NOTE.getKey());
        if (keys.isEmpty()) {
            return null;
        }
        Hashtable<String, String> res = new Hashtable<String, String>();
        for (int i = 0; i < keys.size(); i++) {
            res.put(keys.get(i), i < notes.size() ? notes.get(i) : "");
        }
        return res;
    }

    private static Long toLong(String s) {
        try {
            return s == null || s.length() == 0 ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
