/*
 * A section whose body is a news table driven by a NewsController that subclasses supply, with a
 * "show more" link in its header. createSectionView adds the link hidden. initViews creates the
 * table holder and registers an update callback so the link can appear once results arrive.
 * setTableVisible switches the controller and the table adapter on or off together with the
 * section, and release drops the callback. The link is shown only while the section is expanded
 * and the news subscription holds a result.
 */
package atws.activity.contractdetails2;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import atws.shared.news.NewsController;
import atws.shared.news.NewsDataHolder;
import atws.shared.news.NewsSubscription;
import atws.shared.news.NewsTableHolder;
import atws.shared.persistent.PersistentAccess;
import atws.shared.ui.table.TableAdapter;
import contract.ContractInfo2;

public abstract class ExpandableSection extends atws.activity.contractdetails2.RegularPortfolioAdapter {

    /**
     * Header link; stays hidden until updateShowMoreVisibility finds an expanded section with
     * results.
     */
    private TextView showMoreLink;
    /**
     * Table holder made by the subclass in initViews; null before that, and every accessor below
     * checks for that.
     */
    private NewsTableHolder dataSubscription;

    public ExpandableSection(PersistentAccess config, ViewGroup container, ContractDetailsHost activity, int sectionKey, ContractInfo2 section) {
        super(config.id(), container, activity, section, sectionKey, config.expandedState());
    }

    @Override
    protected View createSectionView(String contractDetailsType) {
        View container = super.createSectionView(contractDetailsType);
        ViewGroup headerContainer = (ViewGroup)container.findViewById(atws.app.R.id.sectionTitleExtraContainer);
        // Inflating into headerContainer attaches the header, so the link is searched for inside
        // that container.
        View headerView = LayoutInflater.from(container.getContext()).inflate(atws.app.R.layout.reuters_section_extra_header, headerContainer);
        showMoreLink = (TextView)headerView.findViewById(atws.app.R.id.show_more_link);
        showMoreLink.setVisibility(View.GONE);
        showMoreLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onShowMoreClicked();
            }
        });
        return container;
    }

    @Override
    protected void onVisibleChange(boolean visible) {
        super.onVisibleChange(visible);
        updateShowMoreVisibility();
    }

    protected void updateShowMoreVisibility() {
        // All three conditions are needed: expanded, a subscription present, and a non-null
        // result; a missing controller or an empty result keeps the link hidden.
        atws.shared.util.ViewUtils.setVisible(showMoreLink, isExpanded() && getSubscriptionHolder() != null && getSubscriptionHolder().getResult() != null);
    }

    @Override
    protected void onEnabledChange(boolean enabled) {
        super.onEnabledChange(enabled);
        updateShowMoreVisibility();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Created after the base views exist, so the subclass can build its table inside them.
        dataSubscription = createSubscription();
        if (getSubscriptionHolder() != null) {
            // Re-evaluates the link each time the news subscription reports an update.
            getSubscriptionHolder().setUpdateCallback(new Runnable() {
                public void run() {
                    updateShowMoreVisibility();
                }
            });
        }
        updateShowMoreVisibility();
    }

    /**
     * Returns null when no holder has been created or the holder has no data yet.
     */
    protected TableAdapter getTable() {
        if (dataSubscription != null) {
            NewsDataHolder dataHolder = dataSubscription.getDataHolder();
            if (dataHolder != null) {
                return dataHolder.getAdapter();
            }
        }
        return null;
    }

    protected ListView getListView() {
        return dataSubscription == null ? null : dataSubscription.getListView();
    }

    private NewsSubscription getSubscriptionHolder() {
        NewsController subCtrl = getSubscriptionController();
        if (subCtrl != null) {
            return subCtrl.getSubscription();
        }
        return null;
    }

    abstract protected NewsTableHolder createSubscription();

    /**
     * Returns null when the table holder or its data is missing, so callers must handle a missing
     * dialog.
     */
    Dialog createDialog(int code) {
        if (dataSubscription != null) {
            NewsDataHolder dataHolder = dataSubscription.getDataHolder();
            if (dataHolder != null) {
                return dataHolder.createDialog(code);
            }
        }
        return null;
    }

    /**
     * Silently does nothing when there is no holder or data to keep the dialog.
     */
    void storeDialog(int code, Dialog dialog) {
        if (dataSubscription != null) {
            NewsDataHolder dataHolder = dataSubscription.getDataHolder();
            if (dataHolder != null) {
                dataHolder.storeDialog(code, dialog);
            }
        }
    }

    protected abstract void onShowMoreClicked();

    @Override
    protected void bindData(Object data) {
    }

    @Override
    public void setTableVisible(boolean visible) {
        NewsController subCtrl = getSubscriptionController();
        if (subCtrl != null) {
            // The controller is toggled only when its state differs from the requested one.
            if (subCtrl.isActive() != visible) {
                subCtrl.setActive(visible);
            }
            TableAdapter table = getTable();
            if (table != null) {
                if (visible) {
                    // A visible table gets the adapter attached and activated; hiding detaches it
                    // and deactivates it.
                    getListView().setAdapter(table);
                    table.activate();
                }
                else {
                    getListView().setAdapter(null);
                    table.deactivate();
                }
            }
        }
        // The base class is told last, after the news controller and table have been switched.
        super.setTableVisible(visible);
    }

    protected abstract NewsController getSubscriptionController();

    @Override
    public void release() {
        if (getSubscriptionHolder() != null) {
            // Clears the callback so the subscription no longer calls back into a released
            // section.
            getSubscriptionHolder().setUpdateCallback(null);
        }
        super.release();
    }

    @Override
    protected atws.activity.contractdetails2.StudyGroup createSubscriptionHandler(ContractDetailsHost activity) {
        // No study-group handler: the data comes from the news controller instead.
        return null;
    }
}
