/*
 * Dialog for entering the number of days used by the option exercise list's expiring-in-days
 * filter. The days editor offers the recently used values saved in user settings. A valid entry is
 * saved, moved to the front of that list and reported to
 * OptionExerciseListActivity.onExpirationSelected, while Cancel or dismissal report null. Invalid
 * input shows a toast and sets expirationChanged, which dismiss consumes to keep the dialog open
 * for another try. The owner creates the dialog under id 131 and removes it with that id, so the
 * next showDialog builds a fresh one.
 */
package atws.activity.exercise;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import utils.AppLog;

import atws.app.R;
import atws.shared.app.ActivityStateCheck;
import atws.shared.resources.ResourceStrings;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.editor.StringArrayAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;

import java.util.ArrayList;
import java.util.Arrays;

final class ExpirationDialog
extends AlertDialog {
    /**
     * Set on each rejected input; the next dismiss call clears it and does not close the dialog.
     */
    private boolean expirationChanged;
    private final OptionExerciseListActivity owner;

    ExpirationDialog(OptionExerciseListActivity activity) {
        super(activity);
        this.owner = activity;
        this.setTitle(R.string.SELECT_EXPIRATION);
        this.setCanceledOnTouchOutside(true);
        View view = this.getLayoutInflater().inflate(R.layout.option_exercise_expiration_dlg, null);
        this.setView(view);
        this.setButton(DialogInterface.BUTTON_POSITIVE, ResourceStrings.getString(R.string.OK_UPPERCASE), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String text = "";
                TwsSpinnerEditor twsSpinnerEditor = (TwsSpinnerEditor)ExpirationDialog.this.findViewById(R.id.days);
                // A null editor text becomes an empty string, which then fails parsing and takes
                // the not-a-number path.
                text = twsSpinnerEditor.getText() != null ? twsSpinnerEditor.getText().toString().trim() : "";
                try {
                    int days = Integer.parseInt(text);
                    // The accepted range is 1 to 39999: for example, 30 is saved and applied, 0 or
                    // -5 get the positive-value toast, and 40000 gets the too-big toast.
                    if (days > 0) {
                        if (days < 40000) {
                            // Without user settings the value is still reported to the owner, but
                            // neither the days value nor the recent list is stored.
                            PersistentSettings2 settings = UserPersistentStorage.instance();
                            if (settings != null) {
                                settings.setExpiryDays(days);
                                this.saveExpiryDays(text, settings);
                            }
                            ExpirationDialog.this.owner.onExpirationSelected(text);
                            ExpirationDialog.this.removeDialog();
                        } else {
                            Toast.makeText(ExpirationDialog.this.owner, R.string.SPECIFIED_VALUE_IS_TOO_BIG, Toast.LENGTH_SHORT).show();
                            ExpirationDialog.this.expirationChanged = true;
                        }
                    } else {
                        Toast.makeText(ExpirationDialog.this.owner, R.string.VALUE_SHOULD_BE_POSITIVE, Toast.LENGTH_SHORT).show();
                        AppLog.warn("ExpiringInDays should be positive. expiringInDays=" + days);
                        ExpirationDialog.this.expirationChanged = true;
                    }
                }
                catch (NumberFormatException e) {
                    Toast.makeText(ExpirationDialog.this.owner, R.string.VALUE_SHOULD_BE_A_NUMBER, Toast.LENGTH_SHORT).show();
                    AppLog.warn("selected value is not a number. text=" + text);
                    ExpirationDialog.this.expirationChanged = true;
                }
            }

            // Keeps at most five recent values, newest first, each followed by ';', and leaves a
            // value that is already present where it is. Example: the stored "10;20;30;40;50;"
            // splits into five entries because split drops the trailing empty string. Adding 60
            // gives 60,10,20,30,40,50; the sixth entry is removed and "60;10;20;30;40;" is saved.
            private void saveExpiryDays(String value, PersistentSettings2 settings) {
                String[] entries = settings.getExpiryDaysList().split(";");
                ArrayList<String> list = new ArrayList<String>(Arrays.asList(entries));
                if (!list.contains(value)) {
                    int last;
                    list.add(0, value);
                    if (list.size() > 5 && (last = list.size() - 1) < list.size()) {
                        list.remove(last);
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String entry : list) {
                        stringBuilder.append(entry);
                        stringBuilder.append(";");
                    }
                    settings.setExpiryDaysList(stringBuilder.toString());
                }
            }
        });
        // Cancel removes the dialog and puts the spinner
        // back through a null value.
        this.setButton(DialogInterface.BUTTON_NEGATIVE, ResourceStrings.getString(R.string.CANCEL), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ExpirationDialog.this.removeDialog();
                ExpirationDialog.this.owner.onExpirationSelected(null);
            }
        });
        // Back or a touch outside cancels the dialog. The owner then gets null, as with the Cancel
        // button, so its filter spinner returns to the filter already applied.
        this.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ExpirationDialog.this.owner.onExpirationSelected(null);
            }
        });
        this.setupDaysEditor(activity, view);
    }

    private void setupDaysEditor(Context context, View view) {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        // Without user settings the editor offers 10 and 20 as choices.
        String daysList = settings == null ? "10;20" : settings.getExpiryDaysList();
        final String[] entries = daysList.split(";");
        final TwsSpinnerEditor twsSpinnerEditor = (TwsSpinnerEditor)view.findViewById(R.id.days);
        twsSpinnerEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        twsSpinnerEditor.setSpinnerEnabled(true);
        twsSpinnerEditor.setAdapter(new StringArrayAdapter<String>(context, R.layout.select_dialog_item_material, entries));
        // Preselects the days value currently in effect, taken from ExpiryDays.
        twsSpinnerEditor.setSelection(Integer.toString(ExpiryDays.getDays()));
        twsSpinnerEditor.setOnItemSelectedListener(new TwsSpinnerEditor.OnItemSelectedListener(){

            @Override
            public void onItemSelected(TwsSpinnerEditor editor, int position) {
                // Picking a list entry only copies it into the editor; the value is applied only
                // when OK is pressed.
                String item = entries[position];
                twsSpinnerEditor.setSelection(item);
            }
        });
    }

    public void removeDialog() {
        // Activity.removeDialog discards the managed instance for id 131, so the next
        // showDialog(131) goes through onCreateDialog and builds a new dialog with current spinner
        // entries.
        this.getOwnerActivity().removeDialog(131);
    }

    @Override
    public void dismiss() {
        // Both dismiss and show are skipped once the hosting activity is gone, so no window work
        // is done for a finished activity.
        if (ActivityStateCheck.isActivityGone(this.getContext())) {
            return;
        }
        // keep the dialog open once after a rejected input
        if (this.expirationChanged) {
            this.expirationChanged = false;
            return;
        }
        super.dismiss();
    }

    @Override
    public void show() {
        if (ActivityStateCheck.isActivityGone(this.getContext())) {
            return;
        }
        super.show();
    }

}
