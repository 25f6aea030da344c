/*
 * Builds the argument Bundle for the contract-selection screen. It holds the activity class to
 * redirect to, the three sec types to filter on, and the joined company-search sec types.
 */
package atws.shared.util;

import android.os.Bundle;

import atws.shared.app.AppHolder;

import contract.ContractInfo;

public class SelectContractArgs {
    public static Bundle createArguments() {
        Bundle args = new Bundle();
        // Stored as a class name string, so the receiver has to look the class up again.
        args.putString("atws.selectcontract.redirect_to", AppHolder.instance().contractRedirectActivity().getName());
        args.putStringArray("atws.form.selectcontract.secTypeFilter", new String[]{ContractInfo.PRIMARY_SEC_TYPE.toString(), ContractInfo.SECONDARY_SEC_TYPE.toString(),
                ContractInfo.TERTIARY_SEC_TYPE.toString()});
        args.putString("atws.form.selectcontract.companySearchSecTypes", ContractInfo.joinSecTypes(ContractInfo.companySearchSecTypes()));
        return args;
    }
}
