/*
 * Bottom sheet that introduces one of two portfolio settings: the daily P&L time zone, which is
 * the default, or showing position values in base currency. create stores the chosen type in the
 * fragment arguments, onCreate reads it back, and onCreateView uses it to pick the layout, the
 * message and a configuration key. The sheet's change-configuration view closes the sheet and
 * opens the configuration screen at that key.
 */
package atws.activity.portfolio;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import atws.activity.config.ConfigurationActivity;
import atws.app.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class IntroBottomSheetDialog extends BottomSheetDialogFragment {
    public static final int DAILY_PNL_TIMEZONE = 0;
    public static final int BASE_CURRENCY = 1;
    /**
     * Stays the time-zone intro when the fragment has no arguments.
     */
    private int m_introType = DAILY_PNL_TIMEZONE;
    private static final String INTRO_TYPE = "INTRO_TYPE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 for a missing key, which also selects the time-zone intro.
            m_introType = args.getInt(INTRO_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String key;
        int layoutId;
        // Only BASE_CURRENCY picks the currency layout and key; every other value, unknown ones
        // included, gets the time-zone layout and key.
        if (m_introType == BASE_CURRENCY) {
            key = "SHOW_POSITION_VALUE_IN_BASE_CURRENCY";
            layoutId = R.layout.portfolio_base_currency_intro_bottom_sheet;
        } else {
            key = "TIMEZONE_SELECT";
            layoutId = R.layout.portfolio_daily_pnl_timezone_intro_bottom_sheet;
        }
        View v = inflater.inflate(layoutId, container, false);

        if (m_introType == BASE_CURRENCY) {
            TextView currentTimeZoneHint = (TextView)v.findViewById(R.id.italicized_message);
            // The message resource is parsed as HTML so that its markup is rendered rather than
            // shown as text.
            currentTimeZoneHint.setText(Html.fromHtml(ResourceStrings.getString(R.string.BASE_CURRENCY_SHEET_MESSAGE)));
        } else {
            TextView currentTimeZoneHint = (TextView) v.findViewById(R.id.current_time_zone_message);
            // With the default time zone the plain message is shown. Otherwise the zone name from
            // ViewUtils is formatted into the variant message that includes the zone.
            if (ViewUtils.isDefaultTimeZone()) {
                currentTimeZoneHint.setText(R.string.PNL_TIMEZONE_SHEET_MESSAGE_0);
            } else {
                String tzName = ViewUtils.getTimeZoneName(currentTimeZoneHint.getContext(), true);
                currentTimeZoneHint.setText(ResourceStrings.getString(R.string.PNL_TIMEZONE_SHEET_MESSAGE_0_WITH_TIME_ZONE, tzName));
            }
        }

        View goToConfiguration = v.findViewById(R.id.change_configuration);
        // A final copy of the key, so the anonymous click listener can capture it.
        final String finalKey = key;
        goToConfiguration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // After the fragment is detached, a click does nothing, because there is no
                // activity to start configuration from.
                if (activity != null) {
                    dismiss();
                    ConfigurationActivity.startConfigurationActivityForResult(activity, finalKey, false);
                }
            }
        });
        return v;
    }

    /**
     * Use this instead of the constructor. The type travels in the arguments bundle, so it is read
     * again in onCreate when the fragment is re-created.
     */
    public static BottomSheetDialogFragment create(int introType) {
        BottomSheetDialogFragment sheet = new IntroBottomSheetDialog();
        Bundle args = new Bundle();
        args.putInt(INTRO_TYPE, introType);
        sheet.setArguments(args);
        return sheet;
    }
}
