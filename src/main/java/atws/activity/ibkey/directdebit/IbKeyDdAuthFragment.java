/*
 * Shows one direct debit request with its amount, status, date and account, and offers authorize
 * and deny buttons. Both buttons report the request's raw timestamp to the listener as its id. The
 * request arrives through setRequest, which may run before or after the view exists. setRequest
 * stores the request, feeds the request's children into the inherited list, updates the activity
 * title and, when a view is present, fills it through initUI. onCreateViewGuarded does the same
 * fill for a request set earlier, and otherwise hides the whole view. While the request is dirty,
 * the list is emptied, the buttons and description are hidden, and a progress bar is shown
 * instead.
 */
package atws.activity.ibkey.directdebit;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.directdebit.transaction.NestedTransaction;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * IBKEY Direct Debit request authorization screen.
 */
public class IbKeyDdAuthFragment extends IbKeyDdRequestsFragment<IbKeyDdAuthFragment.AuthListener, NestedTransaction> {

    /** Arguments bundle key. Shows the name of user's account. Holds string CharSequence. */
    private static final String ACCOUNT_ID = "accountId";
    /**
     * Null until setRequest is called. The button handlers and initUI depend on it being set.
     */
    private NestedTransaction m_request;

    private View m_requestsSeparator;
    private View m_requestsTitle;
    private RecyclerView m_requestRV;
    private View m_updatingPB;

    private TextView m_amountTV;
    private TextView m_bankTV;
    private TextView m_infoTV;
    private TextView m_dateTV;
    private TextView m_descTV;

    private View m_authBtn;
    private View m_denyBtn;

    @Override
    protected int getTitleTextResId() {
        // Picks one title when the request has child requests, and the other when it has none or
        // no request is set yet.
        return m_request != null && m_request.getChildren().length > 0 ? R.string.IBKEY_DIRECTDEBIT_AUTH_TITLE_P : R.string.IBKEY_DIRECTDEBIT_AUTH_TITLE_S;
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return m_requestRV;
    }

    public static IbKeyDdAuthFragment createFragment(String accountId) {
        IbKeyDdAuthFragment f = new IbKeyDdAuthFragment();
        Bundle args = new Bundle();
        args.putString(ACCOUNT_ID, accountId);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ibkey_directdebit_auth_fragment, container, false);
        m_requestsSeparator = v.findViewById(R.id.requestsSeparator);
        m_requestsTitle = v.findViewById(R.id.requestsTitleTextView);
        m_requestRV = v.findViewById(R.id.requestRecyclerView);
        m_updatingPB = v.findViewById(R.id.updatingProgressBar);
        m_amountTV = v.findViewById(R.id.amountTextView);
        m_bankTV = v.findViewById(R.id.bankTextView);
        m_dateTV = v.findViewById(R.id.dateTextView);
        m_infoTV = v.findViewById(R.id.infoTextView);
        m_descTV = v.findViewById(R.id.descriptionTextView);

        // Reads the id stored by createFragment and shows it as plain text in the account field.
        final String accountId = getArguments().getString(ACCOUNT_ID);
        TextView accountTV = v.findViewById(R.id.accountTextView);
        accountTV.setText(accountId);

        v.findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onHelp();
                }
            }
        });

        m_denyBtn = v.findViewById(R.id.denyButton);
        m_denyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null && m_request != null) {
                    // The raw timestamp of the request serves as its id for both deny and
                    // authorize.
                    getListener().onDeny(m_request.getRawTimestamp());
                }
            }
        });

        m_authBtn = v.findViewById(R.id.authorizeButton);
        m_authBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null && m_request != null) {
                    getListener().onAuthorize(m_request.getRawTimestamp());
                }
            }
        });

        if (m_request != null) {
            initUI();
        } else {
            // Stays hidden until setRequest supplies a request and makes the view visible.
            v.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void setDataItems(NestedTransaction[] items, int...selectedPositions) {
        // The list content is driven only by setRequest, which calls the base implementation with
        // the request's children.
        throw new UnsupportedOperationException("IbKeyDdAllRequestsFragment does not support setDataItems(IbKeyDdRequest[]).");
    }

    /**
     * Requires a non-null m_request and the views bound in onCreateViewGuarded. Both setRequest
     * and onCreateViewGuarded check this before calling.
     */
    private void initUI() {
        int negativeColor = ViewUtils.resolveColor(m_infoTV.getContext(), R.attr.negative);
        int positiveColor = ViewUtils.resolveColor(m_infoTV.getContext(), R.attr.positive);
        int secondaryColor = ViewUtils.resolveColor(m_infoTV.getContext(), R.attr.secondary_text);

        m_amountTV.setText(m_request.getFormattedText(positiveColor, secondaryColor));
        m_bankTV.setText(m_request.getStatusLabel(secondaryColor));
        m_infoTV.setText(m_request.getColoredStatus(negativeColor, secondaryColor));
        m_dateTV.setText(m_request.getFormattedDate());

        if (m_request.getDirty()) { // Request updates.
            m_descTV.setVisibility(View.GONE);

            m_denyBtn.setVisibility(View.GONE);
            m_authBtn.setVisibility(View.GONE);

            // Only the separator is null-checked, so a layout without it is tolerated.
            if (m_requestsSeparator != null) {
                m_requestsSeparator.setVisibility(View.GONE);
            }
            m_requestsTitle.setVisibility(View.GONE);
            m_updatingPB.setVisibility(View.VISIBLE);

        } else { // All requests connected to this one are updated, allow to authorize or deny request.
            m_descTV.setVisibility(View.VISIBLE);

            // An expanded request shows the fixed update-required text. Otherwise the description
            // includes the update time.
            if (m_request.getExpanded()) {
                m_descTV.setText(R.string.IBKEY_DIRECTDEBIT_UPDATE_REQUIRED_DESC);

            } else {
                // The update time is shown as short date and time in the default locale;
                // getUpdateDate() is used as epoch milliseconds.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                // The formatted date and a pair of bold tags are passed as string arguments, and
                // Html.fromHtml turns the tags into bold styling in the result.
                Spanned text = Html.fromHtml(ResourceStrings.getString(R.string.IBKEY_DIRECTDEBIT_UPDATE_POSSIBLE_DESC2,
                    df.format(new Date((m_request.getUpdateDate()))), "<b>", "</b>"));
                m_descTV.setText(text);
            }

            // Deny shows only for a selected request and authorize only for an expanded one, so
            // both, either or neither can appear.
            ViewUtils.setVisible(m_denyBtn, m_request.getSelected());
            ViewUtils.setVisible(m_authBtn, m_request.getExpanded());

            m_updatingPB.setVisibility(View.GONE);
            // The requests header appears only when there are child requests to list beneath it.
            if (m_request.getChildren().length > 0) {
                if (m_requestsSeparator != null) {
                    m_requestsSeparator.setVisibility(View.VISIBLE);
                }
                m_requestsTitle.setVisibility(View.VISIBLE);
            } else {
                if (m_requestsSeparator != null) {
                    m_requestsSeparator.setVisibility(View.GONE);
                }
                m_requestsTitle.setVisibility(View.GONE);
            }
        }
    }

    public void setRequest(NestedTransaction request) {
        m_request = request;

        View v = getView();
        if (m_request == null) {
            if (v != null) {
                v.setVisibility(View.GONE);
            }

        } else {
            if (m_request.getDirty()) { // Request updates.
                // A dirty request clears the list, so old children are not shown while the
                // progress bar is up.
                super.setDataItems(new NestedTransaction[] { });

            } else { // All requests connected to this one are updated, allow to authorize or deny request.
                // The children pass through the base setDataItems, which holds them until the
                // adapter is ready if it is called early.
                super.setDataItems(m_request.getChildren());
            }

            if (v != null) {
                v.setVisibility(View.VISIBLE);
                // When the view does not exist yet, onCreateViewGuarded performs this fill later.
                initUI();
            }
        }

        Activity a = getActivity();
        if (a != null) {
            // The title is refreshed because it depends on whether the new request has children.
            a.setTitle(getTitleTextResId());
        }
    }

    @Override
    protected boolean isItemClickable() {
        // Rows of child requests never forward clicks to the listener.
        return false;
    }

    /**
     * Adds the help, deny and authorize actions to the row-click callback. The long argument is
     * the request's raw timestamp.
     */
    interface AuthListener extends RequestsListener {
        void onHelp();
        void onDeny(long id);
        void onAuthorize(long id);
    }
}
