package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A vertical scroll view that can bring its selected child (or, without one, the middle of its
 * content) to its centre.
 */
public class CenterScrollView extends ScrollView {
    private View m_selected;

    public CenterScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelected(View child) {
        m_selected = child;
    }

    public void center() {
        post(() -> {
            View content = getChildAt(0);
            int middle = m_selected != null ? m_selected.getTop() + m_selected.getHeight() / 2 : content != null ? content.getHeight() / 2 : 0;
            scrollTo(0, Math.max(0, middle - getHeight() / 2));
        });
    }
}
