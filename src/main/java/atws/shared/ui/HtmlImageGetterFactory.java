/*
 * Turns an img source in a help text into a drawable from the app's own resources, found by name,
 * for Html.fromHtml to draw. The source is cut down to a bare resource name. An unknown name or a
 * missing activity gives no image.
 */
package atws.shared.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;

import androidx.core.content.ContextCompat;

/**
 * Images of help texts: an html img source names a drawable of the app.
 */
public class HtmlImageGetterFactory {

    private HtmlImageGetterFactory() {
    }

    public static Html.ImageGetter create(final Activity activity) {
        return new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                if (activity == null || source == null) {
                    return null;
                }
                String name = source;
                // The path and the extension are dropped, so "images/help_icon.png" becomes
                // "help_icon". Since only dot > 0 cuts, a name that starts with a dot keeps it.
                final int slash = name.lastIndexOf('/');
                if (slash >= 0) {
                    name = name.substring(slash + 1);
                }
                final int dot = name.indexOf('.');
                if (dot > 0) {
                    name = name.substring(0, dot);
                }
                // getIdentifier gives 0 when the package has no drawable of that name.
                final int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
                if (id == 0) {
                    return null;
                }
                final Drawable drawable = ContextCompat.getDrawable(activity, id);
                if (drawable != null) {
                    // A new drawable's bounds are empty, so they are set to its intrinsic size to
                    // give it its natural size.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
                return drawable;
            }
        };
    }
}
