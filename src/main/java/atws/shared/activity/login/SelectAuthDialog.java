/*
 * Dialog that asks the user to pick a second authentication factor. It slides in from the bottom
 * and reports the choice through a SelectAuthListener. The factors come from the Bundle under
 * "atws.auth.second_factor.list", and a READ_ONLY entry is appended when AppHolder allows
 * read-only access. A row click maps the position back through the adapter and calls onSkip for
 * the read-only entry or onSelect otherwise, then dismisses; a cancel calls onCancel.
 */
package atws.shared.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import utils.AppLog;

import atws.shared.AppResources;
import atws.shared.app.ActivityDialog;
import atws.shared.resources.ResourceStrings;
import atws.shared.app.AppHolder;
import atws.shared.util.ViewUtils;

import com.ib.auth.SecondFactorType;

import java.util.ArrayList;
import java.util.List;

public class SelectAuthDialog extends ActivityDialog {
    /**
     * Receives every outcome, and also supplies the Context the dialog is built with.
     */
    private final SelectAuthListener listener;
    private final SecondFactorListAdapter adapter;

    /**
     * onSelect fires for a chosen factor, onSkip for the read-only entry, and onCancel only when
     * the dialog is cancelled.
     */
    public interface SelectAuthListener {
        void onSkip();

        void onSelect(SecondFactorType item);

        void onCancel();

        Context getContext();
    }

    /**
     * List adapter of second factors.
     */
    private static class SecondFactorListAdapter extends BaseAdapter {
        private final List<SecondFactorType> items;
        private final LayoutInflater inflater;

        private SecondFactorListAdapter(final LayoutInflater inflater, final List<SecondFactorType> items) {
            this.items = items;
            this.inflater = inflater;
        }

        public int getCount() {
            return items.size();
        }

        public SecondFactorType getItemAt(int position) {
            return items.get(position);
        }

        public Object getItem(int position) {
            return getItemAt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given and inflates a row otherwise. The read-only entry gets the
         * ENTER_READ_ONLY label and the lock icon; any other factor gets its display name and the
         * token icon.
         */
        public View getView(int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(AppResources.LayoutIds.auth_2d_factor_popup_list_item, parent, false);
            }

            final TextView secondFactorTokenName = (TextView) convertView.findViewById(AppResources.IdRes.secondFactorTokenName);
            final ImageView secondFactorTokenIcon = (ImageView) convertView.findViewById(AppResources.IdRes.secondFactorTokenIcon);

            final SecondFactorType item = getItemAt(position);

            final boolean readOnly = AppLog.areEqual(item, SecondFactorType.READ_ONLY);
            secondFactorTokenName.setText(readOnly ? ResourceStrings.getString(AppResources.StringKey.ENTER_READ_ONLY) : item.getDisplayName());
            secondFactorTokenIcon.setImageResource(readOnly ? AppResources.DrawableIds.lock_ssl_01 : AppResources.DrawableIds.auth_token);

            return convertView;
        }
    }

    public SelectAuthDialog(final SelectAuthListener _listener, final Bundle bundle) {
        // The listener must already return a usable context here, since the dialog is constructed
        // from it.
        super(_listener.getContext());

        listener = _listener;

        final LayoutInflater layoutInflater = getLayoutInflater();
        final View content = layoutInflater.inflate(AppResources.LayoutIds.auth_2nd_factor_popup_content, null);
        setView(content);
        final View title = layoutInflater.inflate(AppResources.LayoutIds.app_compat_dialog_title, null);
        setCustomTitle(title);

        final TextView titleTextView = (TextView) title.findViewById(AppResources.IdRes.title);
        titleTextView.setText(AppResources.StringKey.TWO_FACTOR_AUTHENTICATION);

        final TextView subTitleTextView = (TextView) title.findViewById(AppResources.IdRes.subtitle);
        subTitleTextView.setText(AppResources.StringKey.SELECT_SECOND_FACTOR_DEVICE_OR_SKIP);

        // In the dark theme, both title lines get the secondary text color.
        if (ViewUtils.isDarkTheme()) {
            final int textColor = ViewUtils.resolveColor(getContext(), AppResources.ColorIds.secondary_text);
            titleTextView.setTextColor(textColor);
            subTitleTextView.setTextColor(textColor);
        }
        // The bundle must hold this list. A missing key gives null, and the copy below would then
        // throw.
        List<SecondFactorType> _items = (List<SecondFactorType>) bundle.getSerializable("atws.auth.second_factor.list");
        AppLog.logMessage("SelectAuthDialog openeing with:" + _items);
        // Copied so that adding READ_ONLY does not modify the list stored in the bundle.
        final List<SecondFactorType> items = new ArrayList<SecondFactorType>(_items);

        // When present, the read-only entry is always last, after the factors from the bundle.
        if (AppHolder.instance().isReadOnlyAccessAllowed()) {
            // read only option
            items.add(SecondFactorType.READ_ONLY);
        }


        adapter = new SecondFactorListAdapter(layoutInflater, items);
        final ListView list = (ListView) content.findViewById(AppResources.IdRes.select_2nd_auth_list);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each callback runs before dismiss(). Dismissing does not trigger the cancel
                // listener, so onCancel does not follow a selection.
                final SecondFactorType item = adapter.getItemAt(position);
                if (AppLog.areEqual(item, SecondFactorType.READ_ONLY)) {  // read only option
                    listener.onSkip();
                    dismiss();
                } else {
                    listener.onSelect(item);
                    dismiss();
                }
            }
        });
        // Removes the separators between rows.
        list.setDivider(null);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
    }


    /**
     * Copies the current window attributes, so only gravity and animation change: bottom and
     * centred horizontally, with the slide-from-bottom animation. They are set before super.show.
     */
    public void show() {
        Window window = getWindow();
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();

        wlp.copyFrom(window.getAttributes());
        wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        wlp.windowAnimations = AppResources.AnimationIds.SlideFromBottomAnimation;

        window.setAttributes(wlp);
        super.show();
    }
}
