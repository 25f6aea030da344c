package atws.activity.fxconversion;

import android.app.Activity;

import java.util.List;
import java.util.Map;

import account.Account;
import app.control.Control;
import app.control.LinksCache;
import atws.activity.base.ActivityListener;
import atws.activity.fxconversion.CloseCurrencyBottomSheetFragment.ScreenState;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.LinksUtils;
import callback.ResponseCallback;
import currency.CurrencyEntry;
import currency.CurrencyRepository;
import linkmodel.LinkItem;
import links.LinksCallback;
import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;

/**
 * The close-currency sheet's data: the account's base currency (loaded first, then the sheet shows its warning),
 * the server's preview of closing the chosen balances, and the close request itself (ClosePositionsRequest, "CL",
 * for the selected account). Answers go to the sheet listening; the state the sheet shows is kept here.
 */
public class FxConversionSubscription extends BaseSubscription<Activity> {
    private List<String> m_currencies;
    private String m_orderOrigin;
    private long m_orderTime;
    private long m_cancelTime;
    private volatile ScreenState m_state = ScreenState.NULL;
    private volatile boolean m_baseCurrencyLoaded;
    private volatile String m_requestId;

    public FxConversionSubscription(SubscriptionKey key, List<String> currencies, String orderOrigin, long orderTime, long cancelTime) {
        super(key);
        setRequest(currencies, orderOrigin, orderTime, cancelTime);
    }

    private void setRequest(List<String> currencies, String orderOrigin, long orderTime, long cancelTime) {
        m_currencies = currencies;
        m_orderOrigin = orderOrigin;
        m_orderTime = orderTime;
        m_cancelTime = cancelTime;
    }

    private CloseCurrencyBottomSheetFragment sheet() {
        ActivityListener listener = getActivityListener();
        return listener instanceof CloseCurrencyBottomSheetFragment ? (CloseCurrencyBottomSheetFragment) listener : null;
    }

    /** The sheet opens: the first time, the base currency is loaded, then the sheet shows its warning. */
    public void subscribe(List<String> currencies, String orderOrigin, long orderTime, long cancelTime) {
        setRequest(currencies, orderOrigin, orderTime, cancelTime);
        if (!ScreenState.isNullState(m_state)) {
            return;
        }
        m_state = ScreenState.LOAD_BASE_CURRENCY;
        CurrencyRepository.repository.request(new CurrencyRepository.CurrencyLoadListener() {
            @Override
            public void onLoaded(Map<String, CurrencyEntry> map) {
                onBaseCurrency();
            }

            @Override
            public void onError(String error) {
                onBaseCurrency(); // the warning names no currency then
            }
        });
    }

    private void onBaseCurrency() {
        m_baseCurrencyLoaded = true;
        CloseCurrencyBottomSheetFragment sheet = sheet();
        if (sheet != null && m_state == ScreenState.LOAD_BASE_CURRENCY) {
            sheet.showInitialWarning();
        }
    }

    /** A sheet listening after the base currency came shows its warning. */
    @Override
    protected void onListenerAdded(ActivityListener listener) {
        if (m_baseCurrencyLoaded && m_state == ScreenState.LOAD_BASE_CURRENCY) {
            ((CloseCurrencyBottomSheetFragment) listener).showInitialWarning();
        }
    }

    public void setState(ScreenState state) {
        m_state = state;
    }

    public ScreenState getScreenState() {
        return m_state;
    }

    private ClosePositionsRequest request() {
        ClosePositionsRequest request = ClosePositionsRequest.create(m_currencies, m_orderOrigin, m_orderTime, m_cancelTime);
        Account account = Control.getInstance().getSelectedAccount();
        request.add(FieldKeys.ACCOUNT.create(account != null ? account.getId() : null));
        return request;
    }

    public void requestPreview() {
        ClosePositionsRequest request = request();
        request.add(FieldKeys.PREVIEW_MODE.create("P"));
        m_requestId = Control.getInstance().sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                CloseCurrencyBottomSheetFragment sheet = sheet();
                if (sheet != null) {
                    sheet.updateFromPreviewResponse(new FxPreviewResponse(message), false);
                }
            }

            @Override
            protected void onError(String error) {
                CloseCurrencyBottomSheetFragment sheet = sheet();
                if (sheet != null) {
                    sheet.updateFromPreviewResponse(new FxPreviewResponse(), true);
                }
            }
        });
    }

    /** Closes the balances: the sheet hears the answer (an error's text, else null). */
    public void submit() {
        m_requestId = Control.getInstance().sendMessage(request(), new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                answer(null);
            }

            @Override
            protected void onError(String error) {
                answer(error != null ? error : "");
            }
        });
    }

    private void answer(String error) {
        CloseCurrencyBottomSheetFragment sheet = sheet();
        if (sheet != null) {
            sheet.onOrderSubmittedResponse(error);
        }
    }

    /** The sheet is dismissed: the answer of the request sent last goes nowhere, and a next sheet starts over. */
    public void cancel() {
        Control.getInstance().sendRawMessage(m_requestId);
        m_requestId = null;
        m_state = ScreenState.NULL;
    }

    /** The address of the link of this type, else the default. */
    public void requestLinkUrl(final String type, final String defaultUrl, final LinksUtils.UrlFetchCallback callback) {
        LinksCache.getInstance().requestLinks(type, new LinksCallback() {
            @Override
            public void onLinks(Map<String, List<LinkItem>> links) {
                List<LinkItem> list = links.get(type);
                callback.onResult(list != null && !list.isEmpty() ? list.get(0).getUrl() : defaultUrl);
            }

            @Override
            public void onError(String error) {
                callback.onResult(defaultUrl);
            }
        });
    }
}
