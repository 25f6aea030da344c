package links;

import linkmodel.LinkItem;

import java.util.List;
import java.util.Map;

/**
 * Receives links by type (app.control.LinksCache). The map holds every type known so far.
 */
public interface LinksCallback {
    void onLinks(Map<String, List<LinkItem>> links);

    void onError(String error);
}
