/*
 * Declares what a contract details screen offers its sections. This covers the Android activity,
 * fragment manager, layout inflater and view lookup, plus the order record and subscription. It
 * also gives a listener for section state changes and actions such as creating orders, exercising
 * options, exiting a strategy and opening the legs watch list.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import partitions.PartitionAllocation;
import app.control.OrderRecord;

public interface ContractDetailsHost {

    Activity activity();

    CharSequence headerTitle();

    ContractSubscription getSubscription();

    void updatePartitionAllocations();

    void exitStrategy();

    void exerciseOption();

    void createOrder(char action, boolean quick, PartitionAllocation allocation);

    StateChangeListener eventListener();

    FragmentManager getSupportFragmentManager();

    LayoutInflater getLayoutInflater();

    OrderRecord record();

    boolean launchedFromContractDetails();

    void openLegsWatchList();

    <T extends View>T findViewById(int id);

}
