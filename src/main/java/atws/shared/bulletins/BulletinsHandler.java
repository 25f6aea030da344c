package atws.shared.bulletins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.control.Control;
import atws.shared.activity.base.BaseSubscription;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.MessageRequest;
import messages.fields.FieldKeys;
import messaging.Bulletin;


/**
 * The bulletins the server sent for the session, the one being read, and the screens told when they change.
 * The server lists them (type "bl": one block per bulletin starting at ID, with MESSAGE and FLAGS, 1 = read) in
 * answer to request() and again, on its own, when it has a new one; markAsRead tells it (COMMAND "read", ID).
 */
public class BulletinsHandler {

    public enum BulletinNavigation { NEXT, PREVIOUS }

    public static final String TYPE = "bl";

    private final Object m_owner;
    private final List<Bulletin> m_bulletins = new ArrayList<>();
    private int m_current;
    private volatile BulletinUpdateListener m_listener;

    /** owner: the session object the bulletins belong to (the login subscription). */
    public BulletinsHandler(Object owner) {
        m_owner = owner;
        Control.getInstance().registerHandler(TYPE, this::onBulletins);
    }

    /** Asks the server for the session's bulletins. */
    public void request() {
        MessageRequest request = new MessageRequest(TYPE);
        request.addStandardTags();
        Control.getInstance().sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                onBulletins(message);
            }
        });
    }

    /** The session ended: its bulletins go. */
    public void clear() {
        synchronized (this) {
            m_bulletins.clear();
            m_current = 0;
        }
        changed();
    }

    private void onBulletins(FeatureUpdateMessage message) {
        List<Bulletin> list = new ArrayList<>();
        for (MessageBlock block : MessageParser.parse(FieldKeys.ID.getKey(), message.getBody())) {
            Integer flags = FieldKeys.FLAGS.get(block);
            list.add(new Bulletin(Integer.parseInt(FieldKeys.ID.get(block).trim()), FieldKeys.MESSAGE.get(block), flags != null && (flags & 1) != 0));
        }
        synchronized (this) {
            Bulletin current = currentBulletin();
            m_bulletins.clear();
            m_bulletins.addAll(list);
            m_current = 0;
            if (current != null) {
                bulletinById(current.id());
            }
        }
        changed();
    }

    /** The listener shows the current bulletin; the screens update their notices. */
    private void changed() {
        final BulletinUpdateListener listener = m_listener;
        if (listener != null) {
            BaseSubscription.postToUi(() -> listener.updateFromBulletinHandler(currentBulletin()));
        }
        BulletinsListener.notifyCurrent(l -> l.onBulletinsUpdated(this));
    }

    public void setListener(BulletinUpdateListener listener) {
        m_listener = listener;
    }

    /** The bulletin was shown long enough: it counts as read, here and on the server. */
    public void markAsRead(Bulletin bulletin) {
        if (bulletin == null || bulletin.isRead()) {
            return;
        }
        bulletin.setRead(true);
        MessageRequest request = new MessageRequest(TYPE);
        request.add(FieldKeys.COMMAND.create("read"));
        request.add(FieldKeys.ID.create(bulletin.id()));
        Control.getInstance().sendMessage(request, null);
        BulletinsListener.notifyCurrent(l -> l.onBulletinsUpdated(this));
    }

    public synchronized boolean hasBulletins() {
        return !m_bulletins.isEmpty();
    }

    /** The bulletins not read yet: the pending ones. */
    public synchronized List<Bulletin> unreadBulletins() {
        List<Bulletin> unread = new ArrayList<>();
        for (Bulletin b : m_bulletins) {
            if (!b.isRead()) {
                unread.add(b);
            }
        }
        return Collections.unmodifiableList(unread);
    }

    public synchronized int count() {
        return m_bulletins.size();
    }

    public synchronized int currentIndex() {
        return m_current;
    }

    public synchronized Bulletin currentBulletin() {
        return m_bulletins.isEmpty() ? null : m_bulletins.get(m_current);
    }

    /** The bulletin to show first: with shiftToFirstUnread, the first unread one (if any), else the current one. */
    public synchronized Bulletin initialBulletin(boolean shiftToFirstUnread) {
        for (int i = 0; shiftToFirstUnread && i < m_bulletins.size(); i++) {
            if (!m_bulletins.get(i).isRead()) {
                m_current = i;
                break;
            }
        }
        return currentBulletin();
    }

    /** Makes the bulletin of this id the current one (when there is one); returns the current bulletin. */
    public synchronized Bulletin bulletinById(int id) {
        for (int i = 0; i < m_bulletins.size(); i++) {
            if (m_bulletins.get(i).id() == id) {
                m_current = i;
            }
        }
        return currentBulletin();
    }

    public synchronized boolean hasNext() {
        return m_current < m_bulletins.size() - 1;
    }

    public synchronized boolean hasPrevious() {
        return m_current > 0;
    }

    /** Moves to the next or previous bulletin, staying within the list; the listener shows it. */
    public void navigate(BulletinNavigation direction) {
        synchronized (this) {
            if (direction == BulletinNavigation.NEXT && m_current < m_bulletins.size() - 1) {
                m_current++;
            } else if (direction == BulletinNavigation.PREVIOUS && m_current > 0) {
                m_current--;
            }
        }
        BulletinUpdateListener listener = m_listener;
        if (listener != null) {
            listener.updateFromBulletinHandler(currentBulletin());
        }
    }

}
