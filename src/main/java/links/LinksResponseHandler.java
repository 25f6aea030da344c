/*
 * Turns the reply to a LinksRequest into LinkItem lists by type, merges them into the map
 * LinksCache returns, and reports that whole map to the LinksCallback. The types given to the
 * constructor must be the ones requested, because they decide which cached types are emptied when
 * the reply has no link of them. A null callback only skips the reports.
 */
package links;

import app.control.LinksCache;

import callback.ResponseCallback;

import linkmodel.LinkItem;

import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the links reply (one block per link, starting at LINK_TYPE), stores every requested type
 * in LinksCache (an empty list when the server has none) and hands the cache to the callback.
 */
public class LinksResponseHandler extends ResponseCallback {
    private final LinksCallback m_callback;
    private final String[] m_types;

    public LinksResponseHandler(LinksCallback callback, String type) {
        this(callback, new String[]{type});
    }

    public LinksResponseHandler(LinksCallback callback, String[] types) {
        m_callback = callback;
        m_types = types;
    }

    @Override
    protected void onResponse(FeatureUpdateMessage message) {
        // Seeding each requested type with an empty list makes putAll overwrite the cached links
        // of a type the server now returns none for; without it, old links would stay.
        Map<String, List<LinkItem>> byType = new HashMap<String, List<LinkItem>>();
        for (String type : m_types) {
            byType.put(type, new ArrayList<LinkItem>());
        }
        for (MessageBlock block : MessageParser.parse(FieldKeys.LINK_TYPE.getKey(), message.getBody())) {
            String type = FieldKeys.LINK_TYPE.get(block);
            List<LinkItem> list = byType.get(type);
            // A type that is in the reply but was not asked for still gets a list and is cached
            // too.
            if (list == null) {
                list = new ArrayList<LinkItem>();
                byType.put(type, list);
            }
            // A missing kind becomes NO_TYPE (-1), because the int parameter cannot take null.
            Integer kind = FieldKeys.LINK_KIND.get(block);
            list.add(new LinkItem(FieldKeys.LINK_CAPTION.get(block), FieldKeys.LINK_URL.get(block), FieldKeys.LINK_PROPS.get(block),
                    kind != null ? kind : LinkItem.NO_TYPE, FieldKeys.LINK_SUBTYPE.get(block)));
        }
        Map<String, List<LinkItem>> cache = LinksCache.getInstance().getLinksByType();
        // Only the types in byType are replaced; other types already in the cache keep their
        // lists.
        cache.putAll(byType);
        if (m_callback != null) {
            m_callback.onLinks(cache);
        }
    }

    @Override
    protected void onError(String error) {
        if (m_callback != null) {
            m_callback.onError(error);
        }
    }
}
