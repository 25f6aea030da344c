package atws.shared.fyi;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.control.Control;
import atws.shared.app.AppHolder;
import atws.shared.util.BadgeUtils;
import atws.shared.util.NotificationHelper;
import atws.shared.persistent.PersistentSettings;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * The FYI notifications of the session: the key the server gave this device for them (empty when FYI is not set
 * up here), and the notifications themselves. The server lists them (type "fy": one block per notification
 * starting at ID, with TITLE, MESSAGE, TIME and FLAGS, 1 = read) in answer to request() and markRead(id)
 * (COMMAND "read"), and again, on its own, when a new one comes. Each list sets the unread counter and the
 * summary, and is told to the listening models.
 */
public class FyiController {

    public static final String TYPE = "fy";

    /** One notification. */
    public static class Fyi {
        public final String id;
        public final String title;
        public final String text;
        public final String time;
        public final boolean read;

        Fyi(String id, String title, String text, String time, boolean read) {
            this.id = id;
            this.title = title;
            this.text = text;
            this.time = time;
            this.read = read;
        }
    }

    private static final FyiController s_instance = new FyiController();

    private volatile List<Fyi> m_fyis = Collections.emptyList();
    private volatile boolean m_listed;
    private final List<Runnable> m_listeners = new CopyOnWriteArrayList<>();

    private FyiController() {
        Control.getInstance().registerHandler(TYPE, this::onList);
    }

    public static FyiController instance() {
        return s_instance;
    }

    public String getKey() {
        return PersistentSettings.instance != null ? PersistentSettings.instance.getString("FYI_KEY", "") : "";
    }

    public void setKey(String key) {
        PersistentSettings.instance.putString("FYI_KEY", key);
    }

    /** The notifications, newest first. */
    public List<Fyi> fyis() {
        return m_fyis;
    }

    public void addListener(Runnable listener) {
        m_listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        m_listeners.remove(listener);
    }

    /** Asks the server for the notifications. */
    public void request() {
        send(null, null);
    }

    /** The user opened the notification: it is read. */
    public void markRead(String id) {
        send("read", id);
    }

    /** The session ended: its notifications go. */
    public void clear() {
        m_fyis = Collections.emptyList();
        m_listed = false;
        FyiUnreadCounter.instance().setCount(0);
        BadgeUtils.setBadgeCount(0);
        FyiSummary.getInstance().setText(null);
    }

    private void send(String command, String id) {
        MessageRequest request = new MessageRequest(TYPE);
        request.addStandardTags();
        request.add(FieldKeys.COMMAND.create(command));
        request.add(FieldKeys.ID.create(id));
        Control.getInstance().sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                onList(message);
            }
        });
    }

    private void onList(FeatureUpdateMessage message) {
        List<Fyi> list = new ArrayList<>();
        int unread = 0;
        String summary = null;
        for (MessageBlock block : MessageParser.parse(FieldKeys.ID.getKey(), message.getBody())) {
            Integer flags = FieldKeys.FLAGS.get(block);
            Fyi fyi = new Fyi(FieldKeys.ID.get(block), FieldKeys.TITLE.get(block), FieldKeys.MESSAGE.get(block), FieldKeys.TIME.get(block),
                    flags != null && (flags & 1) != 0);
            if (!fyi.read) {
                unread++;
                summary = summary == null ? fyi.title : summary;
            }
            list.add(fyi);
        }
        // a new unread one (after the session's first list: a triggered alert, a pushed notification) is posted to
        // the system, and the launcher's badge shows the unread count
        Application app = AppHolder.instance().getApplication();
        for (Fyi fyi : list) {
            if (m_listed && !fyi.read && !m_fyis.stream().anyMatch(f -> f.id.equals(fyi.id))) {
                NotificationHelper.showNotification(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()),
                        "fyi" + fyi.id, "fyi", fyi.title, fyi.text, "fyi");
            }
        }
        BadgeUtils.setBadgeCount(unread);
        m_listed = true;
        m_fyis = Collections.unmodifiableList(list);
        FyiUnreadCounter.instance().setCount(unread);
        FyiSummary.getInstance().setText(summary);
        for (Runnable l : m_listeners) {
            l.run();
        }
    }
}
