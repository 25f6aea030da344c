/*
 * Order presets screen that implements OrderMarker and builds nothing when it is created.
 */
package atws.activity.orderpresets;

import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.shared.activity.order.OrderMarker;

public class OrderPresetsActivity extends BaseActivity implements OrderMarker {

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

}
