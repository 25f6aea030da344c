/*
 * Lists the OTP delivery methods that OtpDelivery.Options offers, in the fixed order SMS, voice,
 * email, with ids 1, 2 and 4. createDeliveryDialog switches on these ids after a tap. Rows are
 * inflated once and reused through a ViewHolder stored in each view's tag.
 */
package atws.shared.auth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;

import com.connection.auth2.OtpDelivery;

import java.util.ArrayList;

class DeliveryMethodAdapter extends BaseAdapter {
    private final ArrayList<DeliveryMethod> items;
    private final LayoutInflater inflater;

    DeliveryMethodAdapter(Context context, OtpDelivery.Options deliveryMethodSet) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The initial capacity follows the options' size; the list holds only methods whose has*
        // check passes.
        items = new ArrayList<DeliveryMethod>(deliveryMethodSet.size());

        if (deliveryMethodSet.hasSms()) {
            items.add(new DeliveryMethod(1, ResourceStrings.getString(AppResources.StringKey.TEXT), AppResources.DrawableIds.baseline_textsms_black));
        }

        if (deliveryMethodSet.hasVoice()) {
            items.add(new DeliveryMethod(2, ResourceStrings.getString(AppResources.StringKey.VOICE), AppResources.DrawableIds.baseline_phone_black));
        }

        if (deliveryMethodSet.hasEmail()) {
            items.add(new DeliveryMethod(4, ResourceStrings.getString(AppResources.StringKey.EMAIL), AppResources.DrawableIds.featurerequest));
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id; the delivery id lives in DeliveryMethod.id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled view already carries its ViewHolder in its tag, so findViewById runs only for
        // new rows.
        if (view == null) {
            view = inflater.inflate(AppResources.LayoutIds.image_and_text, null);

            TextView text = (TextView) view.findViewById(AppResources.IdRes.text);
            ImageView img = (ImageView) view.findViewById(AppResources.IdRes.image);

            holder = new ViewHolder(text, img);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final DeliveryMethod item = (DeliveryMethod) getItem(i);
        holder.textView.setText(item.text);
        holder.imageView.setImageResource(item.iconRes);

        return view;
    }

    private static class ViewHolder {
        private final TextView textView;
        private final ImageView imageView;

        private ViewHolder(TextView textView, ImageView imageView) {
            this.imageView = imageView;
            this.textView = textView;
        }
    }

    /**
     * One row: the delivery id read by the dialog's click handler, the label text and the icon
     * resource.
     */
    static class DeliveryMethod {
        final int id;
        final String text;
        final int iconRes;

        DeliveryMethod(int id, String text, int iconRes) {
            this.id = id;
            this.text = text;
            this.iconRes = iconRes;
        }
    }
}
