/*
 * Collects the symbol, exchange and request type of each market-data item that needs a data
 * availability answer, keeps them across parcelling, and applies one yes or no answer to all of
 * them. Items are added with addSymbol, and applyDataAvailability stores the flag for every
 * collected request type and exchange pair. createDialog builds a yes/no dialog whose buttons and
 * cancel are forwarded to a DataAvailabilityListener.
 */
package atws.shared.activity.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import marketdata.DataItem;
import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;
import atws.shared.app.AppHolder;
import atws.shared.util.ViewUtils;

/**
 * Data availability dialog entity.
 * Helps to deal with adding and storing multiple data availability dialog instances.
 */
public class DataAvailabilityBatch implements Parcelable {

    /**
     * The three lists are parallel: index i in each belongs to the same added item, so they must
     * always be appended to and cleared together.
     */
    private final ArrayList<String> symbols = new ArrayList<>();
    private final ArrayList<String> exchanges = new ArrayList<>();
    private final ArrayList<String> requestTypes = new ArrayList<>();

    public DataAvailabilityBatch() {
    }

    public DataAvailabilityBatch(Parcel source) {
        this();

        ClassLoader loader = getClass().getClassLoader();
        // Reads in the same order writeToParcel writes; changing either order would mix values
        // between the lists.
        source.readList(symbols, loader);
        source.readList(exchanges, loader);
        source.readList(requestTypes, loader);
    }

    public boolean addSymbol(String symbol, DataItem dataItem) {
        // An item is rejected only when its symbol and its exchange are each already present
        // somewhere, not necessarily as the same pair; with (AAA, X) and (BBB, Y) stored, adding
        // (AAA, Y) returns false.
        if (!symbols.contains(symbol) || !exchanges.contains(dataItem.getExchange())) {
            symbols.add(symbol);
            exchanges.add(dataItem.getExchange());
            requestTypes.add(dataItem.getRequestType());
            return true;
        }
        return false;
    }

    /**
     * Store data availability flags
     */
    public void applyDataAvailability(boolean flag) {
        // Each request type is paired with the exchange at the same index.
        for (int i = 0; i < requestTypes.size(); i++) {
            AppHolder.instance().setDataAvailability(requestTypes.get(i), exchanges.get(i), flag);
        }

        // Persists once after all flags are set, and skips persisting when the batch is empty.
        if (requestTypes.size() > 0) {
            AppHolder.instance().persist();
        }
    }

    /**
     * Clear all stored entities
     */
    public void clear() {
        symbols.clear();
        exchanges.clear();
        requestTypes.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(symbols);
        parcel.writeList(exchanges);
        parcel.writeList(requestTypes);
    }

    public static final Parcelable.Creator<DataAvailabilityBatch> CREATOR = new Parcelable.Creator<DataAvailabilityBatch>() {

        @Override
        public DataAvailabilityBatch createFromParcel(Parcel source) {
            return new DataAvailabilityBatch(source);
        }

        @Override
        public DataAvailabilityBatch[] newArray(int size) {
            return new DataAvailabilityBatch[size];
        }
    };

    public CharSequence getSymbolsMessage() {
        int count = 0, length = symbols.size();
        // The set drops repeated symbols, and its iteration order is not the insertion order, so
        // symbols can appear in any order.
        Set<String> symbolsSet = new HashSet<>(symbols);
        StringBuffer sb = new StringBuffer(length * 5);
        sb.append(" ");
        for (String symbol : symbolsSet) {
            sb.append(symbol);
            count++;

            // Adds a separator after every symbol but the last, so symbols A, B, A give " A, B" or
            // " B, A", keeping the leading space.
            if (count < symbolsSet.size()) {
                sb.append(", ");
            }
        }

        return ResourceStrings.getString(AppResources.StringKey.DATA_AVAILABILITY_STR, new Object[]{sb.toString()});
    }

    /**
     * Yes and No pass true or false to the listener; cancelling the dialog calls clearStorage
     * instead and sends no answer.
     */
    public static AlertDialog createDialog(Context context, DataAvailabilityListener listener) {
        return ViewUtils.createDialogBuilder(context).setMessage(listener.getMdDialogMessage())
                .setPositiveButton(AppResources.StringKey.YES, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDataAvailabilitySelected(true);
                    }
                }).setNegativeButton(AppResources.StringKey.NO, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDataAvailabilitySelected(false);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.clearStorage();
                    }
                }).create();
    }
}
