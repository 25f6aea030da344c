package atws.activity.exercise;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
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

/**
 * Asks for the number of days used by the "expiring in" filter and keeps a list of recent values
 * for the picker.
 */
final class ExpirationDialog
extends AlertDialog {
    /**
     * Set after a rejected input so the dismiss that follows the button click is skipped once.
     */
    private boolean expirationChanged;
    private final OptionExerciseListActivity owner;

    ExpirationDialog(OptionExerciseListActivity activity) {
        super((Context)activity);
        this.owner = activity;
        this.setTitle(R.string.SELECT_EXPIRATION);
        this.setCanceledOnTouchOutside(true);
        View view = this.getLayoutInflater().inflate(R.layout.option_exercise_expiration_dlg, null);
        this.setView(view);
        // -1 is DialogInterface.BUTTON_POSITIVE.
        this.setButton(-1, (CharSequence)ResourceStrings.getString((int)R.string.OK_UPPERCASE), (DialogInterface.OnClickListener)new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int n2) {
                String string = "";
                TwsSpinnerEditor twsSpinnerEditor = (TwsSpinnerEditor)ExpirationDialog.this.findViewById(R.id.days);
                string = twsSpinnerEditor.getText() != null ? twsSpinnerEditor.getText().toString().trim() : "";
                try {
                    int n3 = Integer.parseInt(string);
                    // Accepted range is 1 to 39999; anything else shows a toast and leaves the
                    // dialog open.
                    if (n3 > 0) {
                        if (n3 < 40000) {
                            PersistentSettings2 persistentSettings2 = UserPersistentStorage.instance();
                            if (persistentSettings2 != null) {
                                persistentSettings2.setExpiryDays(n3);
                                this.saveExpiryDays(string, persistentSettings2);
                            }
                            // The owner is told first, then the dialog is removed from the
                            // activity.
                            ExpirationDialog.this.owner.onExpirationSelected(string);
                            ExpirationDialog.this.removeDialog();
                        } else {
                            Toast.makeText((Context)ExpirationDialog.this.owner, (int)R.string.SPECIFIED_VALUE_IS_TOO_BIG, (int)0).show();
                            ExpirationDialog.this.expirationChanged = true;
                        }
                    } else {
                        Toast.makeText((Context)ExpirationDialog.this.owner, (int)R.string.VALUE_SHOULD_BE_POSITIVE, (int)0).show();
                        AppLog.warn("ExpiringInDays should be positive. expiringInDays=" + n3);
                        ExpirationDialog.this.expirationChanged = true;
                    }
                }
                catch (NumberFormatException numberFormatException) {
                    Toast.makeText((Context)ExpirationDialog.this.owner, (int)R.string.VALUE_SHOULD_BE_A_NUMBER, (int)0).show();
                    AppLog.warn("selected value is not a number. text=" + string);
                    ExpirationDialog.this.expirationChanged = true;
                }
            }

            private void saveExpiryDays(String string, PersistentSettings2 persistentSettings2) {
                // String.split drops trailing empty strings, so "10;20;" gives ["10","20"].
                String[] arrstring = persistentSettings2.getExpiryDaysList().split(";");
                ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(arrstring));
                // A value already in the list is not moved or added again.
                if (!arrayList.contains(string)) {
                    int n2;
                    // The newest value goes first. If the list then has more than five entries,
                    // the last one is dropped.
                    arrayList.add(0, string);
                    if (arrayList.size() > 5 && (n2 = arrayList.size() - 1) < arrayList.size()) {
                        arrayList.remove(n2);
                    }
                    // Each entry is followed by ";", e.g. adding "30" to "10;20;" stores
                    // "30;10;20;".
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String string2 : arrayList) {
                        stringBuilder.append(string2);
                        stringBuilder.append(";");
                    }
                    persistentSettings2.setExpiryDaysList(stringBuilder.toString());
                }
            }
        });
        // -2 is DialogInterface.BUTTON_NEGATIVE. Cancel removes the dialog and puts the spinner
        // back through a null value.
        this.setButton(-2, (CharSequence)ResourceStrings.getString((int)R.string.CANCEL), (DialogInterface.OnClickListener)new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int n2) {
                ExpirationDialog.this.removeDialog();
                ExpirationDialog.this.owner.onExpirationSelected(null);
            }
        });
        // Back or a touch outside also resets the spinner; without this it would stay on "select
        // expiration".
        this.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ExpirationDialog.this.owner.onExpirationSelected(null);
            }
        });
        this.setupDaysEditor((Context)activity, view);
    }

    private void setupDaysEditor(Context context, View view) {
        PersistentSettings2 persistentSettings2 = UserPersistentStorage.instance();
        // Without user settings the picker offers 10 and 20.
        String string = persistentSettings2 == null ? "10;20" : persistentSettings2.getExpiryDaysList();
        final String[] arrstring = string.split(";");
        final TwsSpinnerEditor twsSpinnerEditor = (TwsSpinnerEditor)view.findViewById(R.id.days);
        // 6 is EditorInfo.IME_ACTION_DONE.
        twsSpinnerEditor.setImeOptions(6);
        twsSpinnerEditor.setSpinnerEnabled(true);
        twsSpinnerEditor.setAdapter(new StringArrayAdapter<String>(context, R.layout.select_dialog_item_material, arrstring));
        // Preselects the current day count as text, even if it is not in the list.
        twsSpinnerEditor.setSelection(Integer.toString(ExpiryDays.getDays()));
        twsSpinnerEditor.setOnItemSelectedListener(new TwsSpinnerEditor.OnItemSelectedListener(){

            @Override
            public void onItemSelected(TwsSpinnerEditor editor, int n2) {
                String string = arrstring[n2];
                twsSpinnerEditor.setSelection(string);
            }
        });
    }

    public void removeDialog() {
        // Removing the dialog, not just dismissing it, makes the next showDialog(131) build a new
        // one.
        this.getOwnerActivity().removeDialog(131);
    }

    @Override
    public void dismiss() {
        // Skipped when the activity is already gone.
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
        // Never shown for an activity that is already gone.
        if (ActivityStateCheck.isActivityGone(this.getContext())) {
            return;
        }
        super.show();
    }

}
