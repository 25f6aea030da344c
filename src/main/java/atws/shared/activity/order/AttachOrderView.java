/*
 * Shows or hides two hint labels under an attach-order block: an "available" hint and a "not
 * available" reason. Each setter stores its flag and calls updateViews, which works out both
 * labels from the base availability, the toggle, the switch controls and the grouped flag.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.orders.OrderTypeHolder;
import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;

public class AttachOrderView<T> extends AttachOrderBase<T> {

    private final TextView notAvailableView;
    private final TextView availableView;
    private final AttachToggleControl toggle;
    private final AttachSwitchControl[] switches;

    private String notAvailableReason;
    private boolean notAvailable;
    private boolean grouped;

    public AttachOrderView(View container, Activity controller, FieldModel<OrderTypeHolder> type, AttachToggleControl aSwitch, AttachSwitchControl... switches) {
        super(container, controller, type);
        this.toggle = aSwitch;
        this.switches = switches;
        notAvailableView = (TextView) container.findViewById(AppResources.ViewIds.attachOrderNotAvailable);
        availableView = (TextView) container.findViewById(AppResources.ViewIds.attachOrderAvailable);
    }

    @Override
    public void updateViews() {
        super.updateViews();

        // The available hint needs the base to report available, the toggle checked and no switch
        // on. Once visible is false the loop never sets it back to true, and an empty switch array
        // leaves only the first test to decide.
        boolean visible = true;
        if (!isAvailable() ||
                !toggle.isChecked()) {
            visible = false;
        }
        // any switched-on control hides the "available" hint
        for (AttachSwitchControl aSwitch : switches) {
            if (!visible ||
                    aSwitch.isSwitchedOn()
                    ) {
                visible = false;
            }
        }

        // Grouped hides both labels, and a not-available flag hides the available hint even when
        // every other test passes.
        availableView.setVisibility(!grouped && !notAvailable && visible ? View.VISIBLE : View.GONE);

        notAvailableView.setVisibility(notAvailable && !grouped ? View.VISIBLE : View.GONE);
    }

    public void setNotAvailable(boolean notAvailable, String reason) {
        this.notAvailable = notAvailable;
        this.notAvailableReason = reason;
        // The text is rebuilt with the reason even when the flag is being cleared, but the label
        // only shows while the flag is set.
        notAvailableView.setText(ResourceStrings.getString(AppResources.StringKey.ATTACH_ORDER_NOT_AVAILABLE, new Object[]{notAvailableReason}));
        updateViews();
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
        updateViews();
    }

    @Override
    protected boolean hasMultiple(int numAttached) {
        // A single attached order is not counted as multiple: 1 gives false and 2 gives true.
        return numAttached > 1;
    }
}
