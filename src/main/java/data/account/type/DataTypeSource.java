package data.account.type;

/**
 * Something that serves account data of one DataType at a time and tells its listeners.
 */
public interface DataTypeSource {

    interface Listener {
        /** The source switched to another data type. */
        void onDataTypeChanged(DataType dataType);

        /** New data of the current type arrived. */
        void onDataUpdate(boolean showAnimation);
    }
}
