package atws.shared.fyi;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.control.Control;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.base.BaseSubscription;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * The user's notification settings, kept by the server (type "fs": one block per kind of notification starting
 * at KEY, with NAME and FLAGS, 1 = wanted; COMMAND "set" with KEY and FLAGS changes one and answers the list).
 * The controller's screen, when it is a Listener, is told each list.
 */
public class FyiSubscription {

    public static final String TYPE = "fs";

    /** The key of the settings screen's controller. */
    public static class Key extends BaseSubscription.SubscriptionKey {
        public Key() {
            super("FYI_SETTINGS");
        }
    }

    /** One kind of notification and whether the user wants it. */
    public static class Setting {
        public final String code;
        public final String name;
        public final boolean enabled;

        Setting(String code, String name, boolean enabled) {
            this.code = code;
            this.name = name;
            this.enabled = enabled;
        }
    }

    /** A screen showing the settings. */
    public interface Listener {
        void onFyiSettings(FyiSubscription subscription);
    }

    private static final Key KEY = new Key();

    private final ActivityBase<? extends Activity> m_controller;
    private volatile List<Setting> m_settings = Collections.emptyList();
    private volatile boolean m_subscribed;

    public FyiSubscription(ActivityBase<? extends Activity> controller) {
        m_controller = controller;
    }

    public Key key() {
        return KEY;
    }

    public List<Setting> settings() {
        return m_settings;
    }

    public void subscribe() {
        m_subscribed = true;
        send(null, null);
    }

    public void unsubscribe() {
        m_subscribed = false;
    }

    public void refresh() {
        send(null, null);
    }

    /** The user wants (or no longer wants) this kind of notification. */
    public void set(String code, boolean enabled) {
        send(code, enabled);
    }

    private void send(String code, Boolean enabled) {
        MessageRequest request = new MessageRequest(TYPE);
        request.addStandardTags();
        if (code != null) {
            request.add(FieldKeys.COMMAND.create("set"));
            request.add(FieldKeys.KEY.create(code));
            request.add(FieldKeys.FLAGS.create(enabled ? 1 : 0));
        }
        Control.getInstance().sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                List<Setting> list = new ArrayList<>();
                for (MessageBlock block : MessageParser.parse(FieldKeys.KEY.getKey(), message.getBody())) {
                    Integer flags = FieldKeys.FLAGS.get(block);
                    list.add(new Setting(FieldKeys.KEY.get(block), FieldKeys.NAME.get(block), flags != null && (flags & 1) != 0));
                }
                m_settings = Collections.unmodifiableList(list);
                if (m_subscribed) {
                    m_controller.postToActivity(() -> {
                        if (m_controller.activity() instanceof Listener) {
                            ((Listener) m_controller.activity()).onFyiSettings(FyiSubscription.this);
                        }
                    });
                }
            }
        });
    }
}
