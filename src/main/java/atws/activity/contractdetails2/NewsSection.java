package atws.activity.contractdetails2;

import android.content.Intent;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.app.AppHolder;
import atws.shared.news.NewsAdapter;
import atws.shared.news.NewsController;
import atws.shared.news.NewsDataHolder;
import atws.shared.news.NewsTableHolder;
import atws.shared.persistent.PersistentAccess;
import contract.ContractInfo2;

/**
 * The news section of contract details: the contract's headlines while the section is shown; its
 * "more" link opens the news screen.
 */
public class NewsSection extends ExpandableSection {
    private NewsController m_controller;

    public NewsSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        this(PersistentAccess.NEWS, container, host, contractInfo);
    }

    protected NewsSection(PersistentAccess section, ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(section, container, host, R.layout.news_section, contractInfo);
    }

    @Override
    protected NewsTableHolder createSubscription() {
        NewsAdapter adapter = new NewsAdapter(getHost().activity(), getSubscriptionController().getSubscription());
        return new NewsTableHolder(getContentView().findViewById(R.id.news_title), getContentView().findViewById(R.id.news_list), new NewsDataHolder(adapter));
    }

    @Override
    protected NewsController getSubscriptionController() {
        if (m_controller == null) {
            m_controller = new NewsController();
        }
        return m_controller;
    }

    @Override
    protected void onShowMoreClicked() {
        getHost().activity().startActivity(new Intent(getHost().activity(), AppHolder.instance().newsActivity()));
    }
}
