/*
 * Turns every ActivationError constant into a selectable RecyclerView row that shows the
 * constant's name and its description. The constructor wraps each constant in an IbKeyError in
 * enum declaration order, so a row's array index equals its enum ordinal. positionOf relies on
 * that match, and both onBindViewHolder overloads lead into bindHolder.
 */
package atws.activity.debug.ibkey;

import AlvoVik.ActivationError;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.ibkey.IbKeyError;
import atws.shared.ui.SelectionAdapter;

public class IbKeyErrorsAdapter extends SelectionAdapter {

    private final LayoutInflater inflater;
    /**
     * One entry per ActivationError constant, fixed at construction; index i holds the error whose
     * ordinal is i.
     */
    private final IbKeyError[] errors;

    @Override
    public int positionOf(Object item) {
        return positionOfError((IbKeyError) item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        bindHolder((IbKeyErrorViewHolder) holder, index);
    }

    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position) {
        bindHolder((IbKeyErrorViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    protected IbKeyError getItem(int index) {
        return errors[index];
    }

    @Override
    public int getItemCount() {
        return errors.length;
    }

    public int positionOfError(IbKeyError item) {
        // This works only because errors is filled in ordinal order: an item wrapping the third
        // constant maps to position 2. A null item yields -1.
        return item == null ? -1 : item.getActivationError().ordinal();
    }

    public IbKeyErrorsAdapter(Context context) {
        super(0, 0);
        final ActivationError[] items = ActivationError.values();
        errors = new IbKeyError[items.length];
        for (int i = 0; i < items.length; i++) {
            errors[i] = new IbKeyError(items[i]);
        }

        // createHolder uses this inflater, taken from the given context, for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static class IbKeyErrorViewHolder extends SelectableViewHolder {
        public final TextView nameText;
        public final TextView descriptionText;

        public IbKeyErrorViewHolder(View itemView, SelectionAdapter adapter) {
            super(itemView, adapter);

            nameText = (TextView) itemView.findViewById(R.id.nameTextView);
            descriptionText = (TextView) itemView.findViewById(R.id.descriptionTextView);
        }
    }


    public IbKeyErrorViewHolder createHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.ibkey_errors_recycler_view_item, parent, false);
        final IbKeyErrorViewHolder holder = new IbKeyErrorViewHolder(view, IbKeyErrorsAdapter.this);
        return holder;
    }

    public void bindHolder(IbKeyErrorViewHolder holder, int index) {
        // Runs the SelectionAdapter binding for the holder before the row texts are set; both
        // onBindViewHolder overloads reach this point.
        super.onBindViewHolder(holder, index);

        IbKeyError item = errors[index];
        final TextView codeText = holder.nameText;
        // The name column shows the enum constant's name as declared, not a separate label.
        codeText.setText(item.getActivationError().name());

        final TextView descriptionText = holder.descriptionText;
        descriptionText.setText(item.getDescription());
    }

}
