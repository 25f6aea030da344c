package callback;

import java.util.List;

import linkmodel.LinkItem;

/**
 * Receives the help links and phone numbers of the app's provider (Control.requestPrivateLabelInfo).
 */
public interface PrivateLabelInfoCallback {
    void onPrivateLabelInfo(List<LinkItem> links, List<LinkItem> phones);

    void onFailed(String error);
}
