/*
 * Lets the user pick a date and time in a dialog, then turns them into a timestamp with
 * getValuesInMilliSeconds. The title and positive caption come from the fragment arguments set by
 * setInitialArguments. The date and time text views open platform pickers, and the picker
 * listeners write their results back through setDateEditorValue and setTimeEditorValue. Filling
 * one field while the other still shows its placeholder also fills that other field with the
 * current moment, so the two are set together. The text survives recreation as a single
 * "date|time" string, and createOnAlertDialogFragmentListener maps button presses to caller
 * runnables.
 */
package atws.activity.orders;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import account.Account;
import utils.AppLog;
import atws.app.R;
import atws.shared.activity.alerts.OrderDateFormats;
import atws.shared.activity.order.DateTimeFormats;
import atws.shared.app.ActivityStateCheck;
import atws.shared.resources.ResourceStrings;
import android.app.TimePickerDialog;
import android.widget.TimePicker;
import atws.shared.util.ViewUtils;
import atws.ui.AlertDialogFragment;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class ManualCancelTimeDialog extends AlertDialogFragment {

    /**
     * Argument keys written by setInitialArguments; TITLE and POSITIVE_BUTTON_CAPTION hold string
     * resource ids read back in onCreateDialog.
     */
    public static final String ALLOC_ID = "alloc_id";
    public static final String TITLE = "TITLE";
    public static final String POSITIVE_BUTTON_CAPTION = "POSITIVE_BUTTON_CAPTION";
    /**
     * The key under which both editor texts are saved together.
     */
    private static final String ARGUMENT_DATE_TIME = "ARGUMENT_DATE_TIME";
    private DatePickerDialog m_datePicker;
    private TimePickerDialog m_timePicker;
    private TextView m_dateEditor;
    private TextView m_timeEditor;
    private View m_clearButton;

    private int m_title = R.string.MANUAL_CANCEL_TIME;
    private int m_positiveButtonCaption = R.string.CANCEL_ORDER;

    /**
     * The date part of the Date is ignored, because setTimeEditorValue formats only the time;
     * seconds are zeroed so the shown minute is exact.
     */
    private final TimePickerDialog.OnTimeSetListener m_timeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hours, int minutes) {
            Date date = new Date();
            date.setHours(hours);
            date.setMinutes(minutes);
            date.setSeconds(0);
            setTimeEditorValue(date);
        }
    };

    private final DatePickerDialog.OnDateSetListener m_dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            Date date = new Date();
            // The day is reset to 1 before the year and month change, to avoid rollover: on
            // January 31, picking February 10 would otherwise pass through "February 31", become
            // March 3, and end as March 10.
            date.setDate(1);
            date.setYear(year - 1900);
            date.setMonth(month);
            date.setDate(day);
            setDateEditorValue(date);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The defaults apply only when a key is missing from the arguments bundle.
        m_title = getArguments().getInt(TITLE, R.string.MANUAL_CANCEL_TIME);
        m_positiveButtonCaption = getArguments().getInt(POSITIVE_BUTTON_CAPTION, R.string.CANCEL_ORDER);

        final Activity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(m_title);
        // Without cancel, the dialog closes only through its buttons.
        setCancelable(false);

        final Context context = builder.getContext();
        View layout = LayoutInflater.from(context).inflate(R.layout.order_time_selector, null);

        m_clearButton = layout.findViewById(R.id.manual_order_time_clear);
        m_clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing puts back the placeholders that setDateEditorValue and
                // setTimeEditorValue test for, and the date placeholder also controls the clear
                // button after a restore.
                m_timeEditor.setText(R.string.TIME);
                m_dateEditor.setText(R.string.DATE);
                m_clearButton.setVisibility(View.GONE);
            }
        });

        m_timeEditor = (TextView) layout.findViewById(R.id.manual_order_time);
        m_timeEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String time = m_timeEditor.getText().toString();
                boolean is24HourFormat = DateFormat.is24HourFormat(context);

                // When the text is a placeholder that does not parse, the picker starts at the
                // current time.
                Date parsedDate = new Date();
                try {
                    parsedDate = DateTimeFormats.timeFormat.parse(time);
                } catch (ParseException e) {
                    // keep the current time when the text can't be parsed
                }

                m_timePicker = new TimePickerDialog(activity, m_timeListener, parsedDate.getHours(), parsedDate.getMinutes(),
                        is24HourFormat) {
                    @Override
                    public void dismiss() {
                        // Show and dismiss are skipped while the activity is finishing, so the
                        // picker is not shown or dismissed against a window that is going away.
                        if (ActivityStateCheck.isFinishing(activity)) {
                            return;
                        }
                        super.dismiss();
                    }

                    @Override
                    public void show() {
                        if (ActivityStateCheck.isFinishing(activity)) {
                            return;
                        }
                        super.show();
                    }
                };
                m_timePicker.show();
            }
        });

        m_dateEditor = (TextView) layout.findViewById(R.id.manual_order_date);
        m_dateEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String date = m_dateEditor.getText().toString();
                Date parsedDate = new Date();
                try {
                    parsedDate = OrderDateFormats.dateFormat.parse(date);
                } catch (ParseException e) {
                    // keep the current date when the text can't be parsed
                }
                // Date.getYear counts from 1900 while the picker wants the full year, so 124
                // becomes 2024; the month is zero-based in both.
                m_datePicker = new DatePickerDialog(activity, m_dateListener, 1900 + parsedDate.getYear(),
                        parsedDate.getMonth(), parsedDate.getDate()) {
                    @Override
                    public void dismiss() {
                        if (ActivityStateCheck.isFinishing(activity)) {
                            return;
                        }
                        super.dismiss();
                    }

                    @Override
                    public void show() {
                        if (ActivityStateCheck.isFinishing(activity)) {
                            return;
                        }
                        super.show();
                    }
                };
                m_datePicker.show();
            }
        });

        // After recreation, the saved "date|time" string is split back into the two editors, so
        // onStart finds them non-empty and leaves them as they are.
        if (savedInstanceState != null) {
            String dateTime = savedInstanceState.getString(ARGUMENT_DATE_TIME);
            if (dateTime != null) {
                String[] parts = DateTimeFormats.splitDateTime(dateTime);
                m_dateEditor.setText(parts[0]);
                m_timeEditor.setText(parts[1]);
                // The clear button is shown only when a real date was saved rather than the DATE
                // placeholder.
                ViewUtils.setVisible(m_clearButton, !ResourceStrings.getString(R.string.DATE).equals(parts[0]));
            }
        }

        builder.setView(layout);
        builder.setPositiveButton(m_positiveButtonCaption, this);
        builder.setNegativeButton(R.string.GO_BACK, this);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "|" separator joins both texts and is what DateTimeFormats.splitDateTime splits on
        // when the state is restored.
        outState.putString(ARGUMENT_DATE_TIME, m_dateEditor.getText().toString() + "|" + m_timeEditor.getText().toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both fields start at the current moment only when both are empty; a restored or already
        // filled dialog keeps its values.
        boolean isEmpty = (AppLog.isEmpty(m_dateEditor.getText().toString())
                && AppLog.isEmpty(m_timeEditor.getText().toString()));
        if (isEmpty) {
            Date dateTime = Calendar.getInstance().getTime();
            setDateEditorValue(dateTime);
            setTimeEditorValue(dateTime);
        }
    }

    @Override
    public void onDestroyView() {
        // Open pickers are closed with the view so they do not outlive the fragment.
        OrderDateFormats.dismissPickers(m_datePicker, m_timePicker);
        super.onDestroyView();
    }

    private Calendar getValue() {
        return DateTimeFormats.parseDateTime(m_dateEditor.getText().toString(), m_timeEditor.getText().toString());
    }

    /**
     * Returns null when the editors cannot be combined into a Calendar, so callers must treat null
     * as "no time chosen".
     */
    public Long getValuesInMilliSeconds() {
        Calendar value = getValue();
        return value == null ? null : Long.valueOf(value.getTimeInMillis());
    }

    private void setDateEditorValue(Date date) {
        // A date on today's calendar day is shown as the TODAY string instead of a formatted date.
        if (DateUtils.isToday(date.getTime())) {
            m_dateEditor.setText(R.string.TODAY);
        } else {
            m_dateEditor.setText(OrderDateFormats.dateFormat.format(date));
        }

        // If time still shows its placeholder, it is filled with now, and the clear button
        // appears; setTimeEditorValue then sees a real date and stops there.
        if (m_timeEditor.getText().equals(ResourceStrings.getString(R.string.TIME))) {
            setTimeEditorValue(Calendar.getInstance().getTime());
            m_clearButton.setVisibility(View.VISIBLE);
        }
    }

    private void setTimeEditorValue(Date date) {
        m_timeEditor.setText(DateTimeFormats.timeFormat.format(date));
        // Mirrors setDateEditorValue: a placeholder date becomes today, and the mutual call stops
        // once both fields hold values.
        if (m_dateEditor.getText().equals(ResourceStrings.getString(R.string.DATE))) {
            setDateEditorValue(Calendar.getInstance().getTime());
            m_clearButton.setVisibility(View.VISIBLE);
        }
    }

    public void setInitialArguments(Account account) {
        setInitialArguments(null, account, R.string.MANUAL_CANCEL_TIME, R.string.CANCEL_ORDER);
    }

    public void setInitialArguments(Bundle args, Account account, int title, int positiveButtonCaptionId) {
        // When account is null, nothing is stored and any existing arguments stay unchanged.
        if (account != null) {
            if (args == null) {
                args = new Bundle();
            }
            args.putString(ALLOC_ID, account.getId());
            args.putInt(TITLE, title);
            args.putInt(POSITIVE_BUTTON_CAPTION, positiveButtonCaptionId);
            setArguments(args);
        }
    }

    public static AlertDialogFragment.AlertDialogListener createOnAlertDialogFragmentListener(
            final Runnable positiveButtonRunnable,
            final Runnable negativeButtonRunnable,
            final DialogInterface.OnDismissListener dissmissListener) {
        // A cancel is ignored; only button clicks and dismissal reach the callers.
        return new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onDialogCancel(int requestCode, DialogInterface dialog) {
            }

            @Override
            public void onDialogClick(int requestCode, DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The positive runnable is required, while the negative runnable and the
                        // dismiss listener may be null.
                        positiveButtonRunnable.run();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (negativeButtonRunnable != null) {
                            negativeButtonRunnable.run();
                        }
                        break;
                    default:
                        // Any other button, such as neutral, is only logged.
                        AppLog.err("non supported: " + which);
                }

            }

            @Override
            public void onDialogDismiss(int requestCode, DialogInterface dialog) {
                if (dissmissListener != null) {
                    dissmissListener.onDismiss(dialog);
                }
            }
        };
    }
}
