/*
 * Keeps the ids of server notifications already marked read for the whole process, and sends only
 * the new ones to the server in one "mr" request while connected.
 */
package control;

import app.control.Control;

import messages.MessageRequest;
import messages.fields.FieldKeys;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers which server notifications the user has read and tells the server (message "mr").
 */
public class MessageTracker {
    /**
     * Shared by all callers, thread-safe, and nothing removes an id, so an id is sent at most once
     * per process.
     */
    private static final Set<String> s_read = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static void markRead(List<String> messageIds) {
        if (!Control.getInstance().isConnected()) {
            return;
        }
        MessageRequest request = new MessageRequest("mr");
        for (String id : messageIds) {
            // add is true only for an id not yet in the set, so ["a", "a"] adds "a" to the request
            // once.
            if (s_read.add(id)) {
                request.add(FieldKeys.ID.create(id));
            }
        }
        // Connection is checked again before sending; an empty block means nothing is sent.
        if (!request.getBlock().isEmpty() && Control.getInstance().isConnected()) {
            Control.getInstance().sendMessage(request, null);
        }
    }

}
