/*
 * Shows a titled calendar list by reusing the quotes list layout with an empty string adapter, so
 * the list's empty view is what appears.
 */
package atws.activity.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import atws.activity.base.BaseFragment;
import atws.app.R;

/**
 * The calendar of upcoming events (earnings, dividends, economic releases).
 */
public class CalendarFragment extends BaseFragment {
    /**
     * Nothing is set up before the view is built.
     */
    @Override
    protected void onCreateGuarded(Bundle bundle) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.quotes_list_screen, container, false);
        ((TextView) view.findViewById(R.id.list_title)).setText(R.string.CALENDAR);
        ListView list = (ListView) view.findViewById(R.id.list_view);
        // The adapter starts with no items and nothing here adds any, so the list stays empty.
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>()));
        // With zero items, the ListView hides itself and shows list_empty in its place.
        list.setEmptyView(view.findViewById(R.id.list_empty));
        return view;
    }
}
