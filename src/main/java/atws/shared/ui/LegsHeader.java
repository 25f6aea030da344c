package atws.shared.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;

/**
 * The expandable header of a combination's legs on a screen: it shows while the contract has legs,
 * with their count in its title.
 */
public class LegsHeader extends ExpandablePanel {
    private final String m_title;

    public LegsHeader(View root, int contentId, int containerId, String title, boolean expanded) {
        super(root, contentId, containerId, title, expanded);
        m_title = title;
    }

    public void setLegsShown(boolean shown) {
        getView().setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setLegCount(int count) {
        // the panel's header goes just before its content, in the content's parent
        ViewGroup parent = (ViewGroup) contentContainer().getParent();
        View title = parent.getChildAt(parent.indexOfChild(contentContainer()) - 1).findViewById(R.id.expandable_title);
        if (title instanceof TextView) {
            ((TextView) title).setText(m_title + " (" + count + ")");
        }
    }
}
