/*
 * Holds the shared logic for a page that lists links in a ListView and opens them on tap. The host
 * calls setup first, then onCreate, which reads an optional link type from the intent and wires
 * the adapter and click listener. onCreate then either restores items from a saved bundle, or
 * shows a login-session placeholder link and calls loadLinks. loadLinks asks LinksCache for the
 * current type, and the callback passes the list to addLinks on the UI thread or sets FAILED.
 * addLinks gathers everything into one list, gives it to the adapter and sets the state, which
 * also sets the empty-view text for FAILED and NO_DATA.
 */
package atws.shared.activity.links;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import utils.AppLog;
import utils.CryptoUtils;
import common.EmptyMarker;
import utils.SplitResult;

import atws.shared.AppResources.IdRes;
import atws.shared.AppResources.StringKey;
import atws.shared.AppResources.StyleIds;
import atws.shared.activity.list.ListAdapterBase;
import atws.shared.app.AppHolder;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.control.Control;
import app.control.LinksCache;

import linkmodel.LinkItem;
import links.LinksCallback;

public class BaseLinksLogic {
    /**
     * Gathers every link added through addLinks; nothing here clears it, and the whole list goes
     * to the adapter each time.
     */
    private List<LinkItem> links = new ArrayList<>();
    private Intent intent;
    private LinksAdapter adapter;
    private LinksState state;
    private TextView emptyText;
    /**
     * Type key used both for the LinksCache request and for the lookup in the returned map;
     * subclasses or the intent extra in onCreate can set it.
     */
    private String linksType;
    private LinksHost host;

    public LinksState getState() {
        return state;
    }

    public LinksAdapter getAdapter() {
        return adapter;
    }

    protected LinksHost getHost() {
        return host;
    }

    public void setLinksType(String linksType) {
        this.linksType = linksType;
    }

    public enum LinksState {
        OK,
        LOADING,
        FAILED,
        NO_DATA;
    }

    /**
     * Must run before onCreate, since onCreate and most other methods read host and intent.
     */
    public void setup(LinksHost host, Intent intent) {
        this.host = host;
        this.intent = intent;
    }

    public void onCreate(Bundle bundle) {
        final Intent intent = getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // The intent extra overrides any type set earlier; the current value is the
                // default when the extra is absent.
                linksType = extras.getString("atws.activity.links.linksType", linksType);
            }
        }

        final ListView scanners = (ListView) findView(IdRes.scanners_list);
        adapter = createAdapter();
        scanners.setAdapter(adapter);
        scanners.setOnItemClickListener(createItemClickListener());

        // Applies the theme's listDivider drawable when the theme defines one; the TypedArray is
        // recycled afterwards, as Android requires.
        TypedArray a = scanners.getContext().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable listDivider = a.getDrawable(0);
        if (listDivider != null) {
            scanners.setDivider(listDivider);
        }
        a.recycle();

        emptyText = ViewUtils.findEmptyText(host.contentView(), scanners);
        // After a successful restore no request is made and the saved items are shown as they
        // were; a fresh start, or a bundle without captions and urls, leads to loading.
        if (!restoreState(bundle)) {
            // "caption|url" pair shown until the links arrive
            final String cap_url = Control.getInstance().getLoginSession();
            if (AppLog.isNotEmpty(cap_url)) {
                final List<LinkItem> initialLinks = new ArrayList<>();
                final SplitResult s = CryptoUtils.split(cap_url, "|");
                // Only a value that splits into at least two parts gives a placeholder item, made
                // from the first two parts; otherwise addLinks gets an empty list and sets
                // NO_DATA, which loadLinks then replaces with LOADING.
                if (s.size() > 1) {
                    initialLinks.add(new LinkItem(s.get(0), s.get(1), null));
                }
                addLinks(initialLinks);
            }
            loadLinks();
        }
    }

    protected Activity getActivity() {
        return host.getActivity();
    }

    private Intent getIntent() {
        return intent;
    }

    private View findView(int id) {
        return host.findViewById(id);
    }

    public void saveState(Bundle bundle) {
        // The failure flag is saved even when the items are not, so a recreated page can show the
        // failed message again.
        bundle.putBoolean("FAILED", getState() == LinksState.FAILED);

        // Items are saved only when isLoaded is true, that is, when the host reports OK and the
        // adapter has rows.
        if (!adapter.isLoaded()) {
            return;
        }

        // Five parallel arrays, where index i describes the adapter's i-th item; the type is
        // stored as text so it fits a string array.
        int count = adapter.getCount();
        String[] captions = new String[count];
        String[] urls = new String[count];
        String[] linkProps = new String[count];
        String[] linkType = new String[count];
        String[] linkSubtype = new String[count];
        for (int i = 0; i < count; i++) {
            LinkItem item = (LinkItem) adapter.getItem(i);
            captions[i] = item.getCaption();
            urls[i] = item.getUrl();
            linkProps[i] = item.getProps();
            linkType[i] = String.valueOf(item.getType());
            linkSubtype[i] = item.getSubtype();
        }

        bundle.putStringArray("CAPTIONS", captions);
        bundle.putStringArray("URLS", urls);
        bundle.putStringArray("LINK_PROPS", linkProps);
        bundle.putStringArray("LINK_TYPE", linkType);
        bundle.putStringArray("LINK_SUBTYPE", linkSubtype);
    }

    private boolean restoreState(Bundle savedState) {
        if (savedState == null) {
            return false;
        }

        boolean failed = savedState.getBoolean("FAILED", false);
        if (failed) {
            setState(LinksState.FAILED);
        }

        String[] captions = savedState.getStringArray("CAPTIONS");
        String[] urls = savedState.getStringArray("URLS");
        String[] linkProps = savedState.getStringArray("LINK_PROPS");
        String[] linkTypes = savedState.getStringArray("LINK_TYPE");
        String[] linkSubtype = savedState.getStringArray("LINK_SUBTYPE");

        // With no captions or urls nothing was saved, so false makes onCreate load afresh; a
        // FAILED state has already been set above by then.
        if (captions == null || urls == null) {
            return false;
        }

        // urls sets the count. captions, props and subtypes are read at the same index and must be
        // at least as long; only the types array is range-checked.
        final int count = urls.length;
        List<LinkItem> linksTmp = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            // -1 marks an unknown type: an empty, missing or unparsable saved type uses the
            // three-argument LinkItem without props or type. E.g. "3" restores type 3 with its
            // props, while "x" logs the exception and uses the short form.
            int linkType = -1;
            final String savedLinkType = i < linkTypes.length ? linkTypes[i] : null;
            try {
                if (AppLog.isNotEmpty(savedLinkType)) {
                    linkType = Integer.valueOf(savedLinkType);
                }
            } catch (Exception e) {
                AppLog.logException("Failed to restore Link Type =" + "'" + savedLinkType + "'", e);
                linkType = -1;
            }

            linksTmp.add(linkType < 0 ?
                    new LinkItem(captions[i], urls[i], linkSubtype[i]) :
                    new LinkItem(captions[i], urls[i], linkProps[i], linkType, linkSubtype[i])
            );
        }
        // The restored items go through addLinks, which resets the state to OK, or to NO_DATA for
        // an empty list, replacing any FAILED set above.
        addLinks(linksTmp);

        return true;
    }

    public void loadLinks() {
        setState(LinksState.LOADING);
        LinksCache.getInstance().requestLinks(linksType, createLinksProcessor());
    }

    /**
     * Default error path: it logs the failure, then sets FAILED on the UI thread, and skips that
     * step if the activity is gone.
     */
    protected void onLinksFailed(String failMsg) {
        logFailure(failMsg);
        runOnUi(new Runnable() {
            @Override
            public void run() {
                setState(LinksState.FAILED);
            }
        });
    }

    protected void logFailure(String failMsg) {
        AppLog.logError("requestLinks.failed: " + failMsg);
    }

    /**
     * If the host no longer has an activity, the runnable is dropped without running.
     */
    protected void runOnUi(Runnable r) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    protected void startIntent(Intent intent) {
        getActivity().startActivity(intent);
    }

    public int getPageId() {
        return StringKey.RESEARCH;
    }

    public LinksAdapter createAdapter() {
        return new LinksAdapter(host);
    }

    public AdapterView.OnItemClickListener createItemClickListener() {
        return new ItemClickListener();
    }

    protected void setState(LinksState newState) {
        state = newState;
        // Only FAILED and NO_DATA pick a message id. Other states keep MAX_VALUE, which the check
        // below uses to leave the empty marker and empty view as they are.
        int emptyTextId = Integer.MAX_VALUE;
        if (newState == LinksState.FAILED) {
            emptyTextId = StringKey.LOADING_DATA_FAILED;
        } else if (newState == LinksState.NO_DATA) {
            emptyTextId = StringKey.NO_DATA;
        }

        if (!AppLog.isInvalidId(emptyTextId)) {
            adapter.setEmptyMarker(new EmptyMarker());
            emptyText.setText(emptyTextId);
        }
    }

    public void addLinks(List<LinkItem> links1) {
        // Null or empty input adds nothing, yet the state is still worked out again from
        // everything added so far.
        if (links1 != null && !links1.isEmpty()) {
            links.addAll(links1);
            // The adapter always gets the whole accumulated list, not just the new batch.
            adapter.setItems(links);
        }

        setState(links.isEmpty() ? LinksState.NO_DATA : LinksState.OK);
    }

    /**
     * ListView adapter over LinkItems, labelled by caption, with each row's text styled as a list
     * item title.
     */
    public static class LinksAdapter extends ListAdapterBase<List<LinkItem>> {
        private final LinksHost activityRef;

        @Override
        protected String getLabel(List<LinkItem> items, int idx) {
            return items.get(idx).getCaption();
        }

        protected LinksHost getOwner() {
            return activityRef;
        }

        protected LinksAdapter(LinksHost host) {
            super(new ArrayList<LinkItem>(), host.getActivity());
            activityRef = host;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View viewRet = super.getView(position, convertView, parent);
            if (viewRet != null) {
                TextView tv = (TextView) viewRet.findViewById(IdRes.row_text);
                tv.setTextAppearance(activityRef.getActivity(), StyleIds.login_list_item_title);
            }
            return viewRet;
        }

        /**
         * True only when the host reports OK and at least one row exists; saveState uses it to
         * decide whether to write items.
         */
        private boolean isLoaded() {
            return activityRef.state() == LinksState.OK && getCount() > 0;
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The position maps straight to the adapter's item; subclasses override
            // openInternalLink to change what a tap does.
            openInternalLink(getLinkAt(position));
        }

        protected LinkItem getLinkAt(int position) {
            return (LinkItem) adapter.getItem(position);
        }
    }

    public void openInternalLink(LinkItem item) {
        if (item == null || AppLog.isEmpty(item.getUrl())) {
            return;
        }
        final String url = item.getUrl();
        // Default opening path: the caption and URL go as extras to the in-app web screen, and the
        // "Research" type also adds a flag.
        Intent intent = new Intent(getActivity(), AppHolder.instance().webActivity());
        intent.putExtra("atws.activity.links.webviewCaption", item.getCaption());
        intent.putExtra("atws.activity.links.webviewUrl", url);
        if (linksType.equals("Research")) {
            intent.putExtra("Research", true);
        }

        AppLog.log("open internal link: " + url, true);
        startIntent(intent);
    }

    protected LinksCallback createLinksProcessor() {
        return new LinksCallback() {
            @Override
            public void onLinks(Map<String, List<LinkItem>> linksMap) {
                // Only this page's type is taken from the map; a missing entry gives null, which
                // addLinks treats as no new links.
                final List<LinkItem> links = linksMap.get(linksType);
                final String msg = !AppLog.isEmpty(links) ? links.toString() : null;
                AppLog.debug(CryptoUtils.concat("requestLinks.OK: ",
                        AppLog.isNotEmpty(msg) ? ViewUtils.sanitize(msg) : msg));

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        addLinks(links);
                    }
                });
            }

            @Override
            public void onError(String s) {
                onLinksFailed(s);
            }
        };
    }
}
