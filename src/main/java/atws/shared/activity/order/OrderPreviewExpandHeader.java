/*
 * Runs the collapsible Preview section of the order entry form. Expanding it shows a dots loading
 * indicator, shows the panel and asks the form to resetAll, while collapsing hides the indicator
 * and clears the bound data. Results arrive through setPreview, which stops the indicator, drops
 * responses that arrive after a collapse, collapses the panel on a failed response and hands the
 * response to OrderPreviewViews for display. The indicator is a chain of 200 ms animations whose
 * end callback rewrites the dots and restarts itself until the panel collapses or hideLoading
 * (also reached through execute) cancels it. A response carrying a cash account list makes
 * setPreview post another form.preview() call.
 */
package atws.shared.activity.order;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.CollapsiblePanel;
import atws.shared.util.Action;
import app.control.Control;
import app.control.OrderRecord;
import orders.preview.OrderPreview.OrderPreviewResponse;
import utils.AppLog;

/**
 * The Preview sub-panel of the order entry form.
 */
public class OrderPreviewExpandHeader extends CollapsiblePanel implements Action {

    // Loading animation related settings/properties
    private AlphaAnimation m_fadeAnimation;
    /**
     * Number of dots shown after the loading label; animateDots cycles it through 1, 2, 3.
     */
    private int dotCount;
    private final TextView loadingLabel;
    private final TextView loadingDots;
    private final View loadingContainer;

    private final OrderEntryForm m_orderEntryForm;
    private final View previewContainer;
    private final View placeholder;

    // pre-trade margin components:
    private final View messagesPanel;
    private final OrderPreviewViews m_views;
    /**
     * Set by every setPreview call: true only for a non-null response that is OK and has an empty
     * error list, so null or failed responses leave it false.
     */
    private boolean previewEmpty = false;
    /**
     * Stored by setHeaderBackground and painted onto the placeholder only while the panel is
     * expanded; it is 0 until that setter runs.
     */
    private int headerColor;
    private final TextView headerLabel;

    public OrderPreviewExpandHeader(OrderEntryForm form) {
        super(form.findViewById(AppResources.IdRes.preview_panel_full_container), AppResources.IdRes.preview_panel_content, AppResources.IdRes.hidden_focus_requester, ResourceStrings.getString(AppResources.StringKey.PREVIEW), false);
        m_orderEntryForm = form;

        final View view = getPanelView();
        final OrderRecord record = m_orderEntryForm.getOrderMode();
        m_views = new OrderPreviewViews(view, record);

        loadingLabel = (TextView) view.findViewById(AppResources.IdRes.loading_label_id);
        loadingDots = (TextView) view.findViewById(AppResources.IdRes.loading_label_elipsis_id);
        loadingContainer = view.findViewById(AppResources.IdRes.loading_container_id);
        messagesPanel = view.findViewById(AppResources.IdRes.messages_panel_container_id);
        messagesPanel.setVisibility(View.GONE);

        // Runs before headerLabel and previewContainer are assigned and needs only m_views. No
        // animation exists yet, so hideLoading returns at once, and the panel starts with every
        // value blank.
        setPreview(null);
        headerLabel = (TextView) view.findViewById(AppResources.IdRes.header_label);
        previewContainer = view.findViewById(AppResources.IdRes.preview_panel_container);
        placeholder = form.findViewById(AppResources.IdRes.placeholder);
        getPanelView().setVisibility(View.GONE);
    }

    /**
     * The view showing the preview amount
     */
    TextView getAmountView() {
        return m_views.getAmountView();
    }

    /**
     * Whether the last preview response was OK and had no errors
     */
    boolean isPreviewEmpty() {
        return previewEmpty;
    }

    @Override
    public void setExpanded(boolean expand) {
        if (Control.isDemoMode()) {
            AppLog.log(String.format("OrderPreviewExpandHeader %s Preview sub-panel.", expand ? "expanding" : "collapsing"), true);
        }
        super.setExpanded(expand);

        if (expand) {
            showLoading();
            setPanelShown(true);
            m_orderEntryForm.resetAll();
        } else {
            setPanelShown(false);
            hideLoading();
            // Binding null blanks every value and hides the allocation table. setPreview(null)
            // never calls back into setExpanded, so this does not recurse.
            if (m_views.getAmountView() != null) {
                setPreview(null);
                messagesPanel.setVisibility(View.GONE);
            }
        }

        // The placeholder takes the stored header colour while expanded and goes transparent when
        // collapsed.
        if (placeholder != null)
            placeholder.setBackgroundColor(expand
                    ? headerColor
                    : ResourceStrings.getColor(AppResources.ColorIds.transparent_black));
        getPanelView().setVisibility(expand ? View.VISIBLE : View.GONE);
    }

    public void setHeaderBackground(int bgColor) {
        headerColor = bgColor;
        previewContainer.setBackgroundColor(bgColor);
    }

    public void setHeaderTextColor(int headerColor) {
        headerLabel.setTextColor(headerColor);
    }

    /**
     * Example: an OK response with no errors on an expanded panel sets previewEmpty, refreshes the
     * form and binds the values. A response with errors first collapses the panel, which binds
     * null, and then refreshes the form and binds the response into the hidden panel.
     */
    void setPreview(OrderPreviewResponse resp) {
        setPanelShown(false);
        hideLoading();
        // Updated before the collapsed check, so even a response that is then ignored changes this
        // flag.
        previewEmpty = resp != null && resp.isOk() && resp.getErrors().isEmpty();
        // A response that arrives after the panel was collapsed is dropped without being bound.
        if (resp != null && !isExpanded()) {
            if (Control.isDemoMode()) {
                AppLog.log(String.format("OrderPreviewExpandHeader ignored %s since already collapsed.", resp), true);
            }
            return;
        }

        if (Control.isDemoMode()) {
            AppLog.log("OrderPreviewExpandHeader received response " + resp, true);
        }

        // Collapse if resp not OK or have errors
        if (resp != null && (!resp.isOk() || !resp.getErrors().isEmpty())) {
            setExpanded(false);
        }

        if (resp != null) {
            m_orderEntryForm.refresh();
        }

        // A response with cash account data triggers a follow-up preview
        final boolean needUpdateMargin = (resp == null ? null : resp.getAccountList()) != null;
        m_views.bind(resp);
        if (needUpdateMargin) {
            getPanelView().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            m_orderEntryForm.preview();
                        }
                    });
        }
    }

    /**
     * Hide loading indicator and animation
     */
    private void hideLoading() {
        // Null means no indicator is running, so repeated calls return at once.
        if (m_fadeAnimation == null)
            return;

        // Detaching the listener first keeps cancel() from reaching fadeListener, whose end
        // handler would otherwise start another tick.
        m_fadeAnimation.setAnimationListener(null);

        loadingContainer.setVisibility(View.GONE);
        m_fadeAnimation.cancel();
        loadingLabel.clearAnimation();
        m_fadeAnimation = null;
        setPanelShown(false);
    }

    /**
     * Loading animation show
     */
    private void showLoading() {

        // Only on the first show: the posted task runs after layout, when previewContainer has a
        // real height for the loading overlay to copy.
        if (loadingContainer.getVisibility() != View.VISIBLE) {
            // match the loading container height to the preview container once it is laid out
            previewContainer.post(new Runnable() {
                @Override
                public void run() {
                    loadingContainer.getLayoutParams().height = previewContainer.getHeight();
                }
            });
        }

        loadingContainer.setVisibility(View.VISIBLE);

        // Alpha stays at 1.0, so the animation only acts as a 200 ms timer whose end drives the
        // next dot step.
        m_fadeAnimation = new AlphaAnimation(1.0f, 1.0f);
        m_fadeAnimation.setDuration(200);
        m_fadeAnimation.setAnimationListener(fadeListener);
        animateDots();
    }

    /**
     * Each end of the 200 ms animation restarts it with the next dot count, or tears the indicator
     * down once the panel is collapsed.
     */
    private final Animation.AnimationListener fadeListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            if (isExpanded())
                animateDots();
            else
                hideLoading();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // nothing to do
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // nothing to do
        }
    };

    private void animateDots() {
        // From 3 the increment gives 4, which resets to 1 and shows a single dot.
        dotCount++;
        if (dotCount > 3)
            dotCount = 1;

        final StringBuilder spaces = new StringBuilder("");
        for (int i = 0; i < dotCount; i++)
            spaces.append(".");
        loadingDots.setText(spaces.toString());

        // Starting the animation again schedules the next onAnimationEnd, which keeps the loop
        // going.
        loadingLabel.startAnimation(m_fadeAnimation);
    }

    /**
     * Request to cancel animation
     */
    @Override
    public void execute() {
        // Stops the dots without changing whether the panel is expanded.
        hideLoading();
    }
}
