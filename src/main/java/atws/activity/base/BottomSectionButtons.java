package atws.activity.base;

import android.view.View;
import android.widget.Button;

import atws.app.R;

/**
 * The buttons at the bottom of a list: the main one (its text and action) and, when given, a
 * second and a third action.
 */
public class BottomSectionButtons {
    public BottomSectionButtons(View view, String text, Runnable action, Runnable second, Runnable third) {
        Button button = view.findViewById(R.id.bottom_button);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        bind(view.findViewById(R.id.bottom_button_2), second);
        bind(view.findViewById(R.id.bottom_button_3), third);
    }

    private static void bind(View button, Runnable action) {
        button.setVisibility(action != null ? View.VISIBLE : View.GONE);
        if (action != null) {
            button.setOnClickListener(v -> action.run());
        }
    }
}
