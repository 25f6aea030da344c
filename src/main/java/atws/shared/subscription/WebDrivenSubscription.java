package atws.shared.subscription;

import android.app.Activity;

import app.control.Control;
import atws.shared.activity.base.BaseSubscription;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * The data side of a screen showing a page the server makes (a news story: type "ns", ID; the reply has TITLE
 * and the page's HTML in MESSAGE). The page goes to the bound screen, when it is a Host and the subscription
 * active.
 */
public abstract class WebDrivenSubscription extends BaseSubscription<Activity> {
    public static final String STORY = "ns";

    /** A screen showing the page. */
    public interface Host {
        void showPage(String title, String html);
    }

    private final String m_id;
    private volatile String m_title;
    private volatile String m_html;

    /** id: what the page shows (the story's id). */
    protected WebDrivenSubscription(String id, SubscriptionKey key) {
        super(key);
        m_id = id;
        register();
    }

    /** Makes the subscription findable by its key. */
    protected abstract void register();

    public abstract boolean getActive();

    public abstract void setActive(boolean active);

    @Override
    protected void subscribe() {
        super.subscribe();
        MessageRequest request = new MessageRequest(STORY);
        request.addStandardTags();
        request.add(FieldKeys.ID.create(m_id));
        Control.getInstance().sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                m_title = FieldKeys.TITLE.get(message);
                m_html = FieldKeys.MESSAGE.get(message);
                postToUi(WebDrivenSubscription.this::show);
            }
        });
    }

    @Override
    protected void onActivityVisible(Activity activity) {
        show();
    }

    private void show() {
        Activity activity = getActivity();
        if (activity instanceof Host && getActive() && m_html != null) {
            ((Host) activity).showPage(m_title, m_html);
            updatePdfButton();
        }
    }

    /** The page is shown: the screen's PDF button follows it. */
    protected void updatePdfButton() {
    }
}
