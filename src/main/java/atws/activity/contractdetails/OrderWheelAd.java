package atws.activity.contractdetails;

import android.view.View;

import atws.app.R;

/**
 * The row of a contract's screen that offers the order wheel: tapping it opens the wheel, its
 * close button dismisses it for good.
 */
public class OrderWheelAd {
    private final View m_row;
    private final Runnable m_onDismiss;

    public OrderWheelAd(View row, Runnable onOpen, Runnable onDismiss) {
        m_row = row;
        m_onDismiss = onDismiss;
        row.setOnClickListener(v -> onOpen.run());
        row.findViewById(R.id.wheel_ad_close).setOnClickListener(v -> dismiss());
    }

    public void show(boolean show) {
        m_row.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void dismiss() {
        m_row.setVisibility(View.GONE);
        m_onDismiss.run();
    }
}
