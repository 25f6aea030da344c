package atws.activity.orders;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import atws.activity.login.LoginSteps;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;

/** Steps of the order entry jobs: the ticket from ALPHA's contract details, its rows, the transmit slider. */
final class ExitSteps {
    private ExitSteps() {
    }

    /** From the program's start: the toolbar search, ALPHA's contract details, Buy; the ticket once its rules came. */
    @SuppressWarnings("unchecked")
    static OrderEditActivity buyAlpha() {
        QueryContractActivity search = SearchSteps.fromToolbar();
        SearchSteps.type(search, "AL");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "ALPHA");
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), "ALPHA");
        Activity details = LoginSteps.waitForActivity(search, (Class<Activity>) atws.shared.app.AppHolder.instance().contractDetailsActivity());
        SearchSteps.waitForText(details, R.id.pricePanel, "99.95");
        details.findViewById(R.id.btn_buy).performClick();
        OrderEditActivity ticket = LoginSteps.next(details, OrderEditActivity.class);
        LoginSteps.waitFor(() -> ticket.getSubscription().getOrderRules() != null);
        LoginSteps.idle();
        return ticket;
    }

    /** The text field of a ticket row (R.id.oe_quantity_row, oe_limit_price_row, ...). */
    static EditText field(Activity ticket, int row) {
        return ticket.findViewById(row).findViewById(R.id.oe_row_value);
    }

    static void type(Activity ticket, int row, String text) {
        field(ticket, row).setText(text);
        LoginSteps.idle();
    }

    /** The user slides the slider's thumb to its end. */
    static void slide(View slider) {
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, y, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
        LoginSteps.idle();
    }
}
