package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import atws.app.R;

/**
 * A panel of a screen's app bar with a full part (source) and a one-line collapsed part
 * (collapsedPart): collapsed, only the latter shows.
 */
public class TwsCollapsingLayout extends LinearLayout {
    private boolean m_collapsed;

    public TwsCollapsingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public boolean isCollapsed() {
        return m_collapsed;
    }

    public void setCollapsed(boolean collapsed, boolean animate) {
        m_collapsed = collapsed;
        View full = findViewById(R.id.source);
        View line = findViewById(R.id.collapsedPart);
        if (full != null) {
            full.setVisibility(collapsed ? GONE : VISIBLE);
        }
        if (line != null) {
            line.setVisibility(collapsed ? VISIBLE : GONE);
        }
    }
}
