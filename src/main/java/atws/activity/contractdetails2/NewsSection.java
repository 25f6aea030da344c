/*
 * Lists the contract's news headlines inside an expandable section. The news controller is created
 * once, on first request, for the record's contract; createSubscription wires a table holder, data
 * holder and adapter to it. A row tap opens the story, the more link the news screen, and showing
 * or hiding the section shows or hides its table.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import atws.activity.news.NewsDetailsActivity;
import atws.app.R;
import atws.shared.app.AppHolder;
import atws.shared.news.NewsController;
import atws.shared.news.NewsDataHolder;
import atws.shared.news.NewsTableHolder;
import atws.shared.persistent.PersistentAccess;
import contract.ContractInfo2;
import utils.AppLog;

/**
 * The news section of contract details: the contract's headlines (the research section: its
 * reports) while the section is shown; a tap opens the story, its "more" link the news screen.
 */
public class NewsSection extends ExpandableSection {
    private NewsController m_controller;

    public NewsSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        this(PersistentAccess.NEWS, container, host, contractInfo);
    }

    /**
     * Lets a subclass reuse this layout under another section id, which getSubscriptionController
     * checks to choose its second argument.
     */
    protected NewsSection(PersistentAccess section, ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(section, container, host, R.layout.news_section, contractInfo);
    }

    @Override
    protected NewsTableHolder createSubscription() {
        final Activity activity = getHost().activity();
        ListView list = getContentView().findViewById(R.id.news_list);
        NewsDataHolder data = new NewsDataHolder();
        NewsTableHolder holder = new NewsTableHolder(getContentView().findViewById(R.id.news_title), list, data);
        // The cast needs the host's activity to be a ContractDetailsActivity2; the adapter goes to
        // both the data holder and the controller so both feed the same list.
        final NewsTableHeaderSection adapter = new NewsTableHeaderSection((ContractDetailsActivity2) activity, getSubscriptionController().getSubscription(), holder);
        data.setAdapter(adapter);
        getSubscriptionController().setAdapter(adapter);
        // The story's id is the third field of the tapped row's item.
        list.setOnItemClickListener((parent, row, position, id) -> activity.startActivity(new Intent(activity, NewsDetailsActivity.class)
                .putExtra(NewsDetailsActivity.NEWS_ID, adapter.getItem(position)[2])));
        return holder;
    }

    @Override
    protected NewsController getSubscriptionController() {
        if (m_controller == null) {
            // The web research section passes "UR" as the second argument; every other id passes
            // null.
            m_controller = new NewsController(getHost().record().getConidExchange(), AppLog.areEqual(id(), PersistentAccess.WEB_RESEARCH.id()) ? "UR" : null);
        }
        return m_controller;
    }

    /** Shown, the section runs its subscription; hidden, it stops. */
    @Override
    protected void onEnabledChange(boolean enabled) {
        super.onEnabledChange(enabled);
        setTableVisible(enabled);
    }

    @Override
    protected void onShowMoreClicked() {
        getHost().activity().startActivity(new Intent(getHost().activity(), AppHolder.instance().newsActivity()));
    }
}
