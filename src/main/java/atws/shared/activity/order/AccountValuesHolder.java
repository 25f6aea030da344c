/*
 * Binds the account name, position and available-funds text views found under one root view, and
 * writes a capitalised N/A text wherever a value is missing. setPositionValue clears its click
 * handlers and copy icon on every call. It re-arms them only for a usable position, so tapping
 * copies that position's absolute value into the order's amount. setAvailableFunds reformats text
 * that parses as a double and switches the label between the available-to-trade and buying-power
 * strings.
 */
package atws.shared.activity.order;

import android.view.View;
import android.widget.TextView;

import account.Account;
import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;
import utils.AppLog;
import utils.LocaleConfig;
import com.connection.util.StringUtils;

public class AccountValuesHolder {
  private final TextView accountValue;
  private final TextView availableFundsLabel;
  private final TextView availableFundsValue;
  private final TextView positionValue;
  private final View positionCopyIcon;
  private final View positionContainer;
  private final View positionHeader;

  /**
   * Computed once when the class loads and shared by every holder; it is also the text that
   * setPositionValue compares against to decide whether a position can be copied.
   */
  private static final String naText = ResourceStrings.getString(AppResources.StringKey.N_A).toUpperCase();

  public AccountValuesHolder(View v) {
    accountValue = (TextView) v.findViewById(AppResources.IdRes.account_value_id);
    availableFundsLabel = (TextView) v.findViewById(AppResources.IdRes.buying_power_available_funds_label);
    availableFundsValue = (TextView) v.findViewById(AppResources.IdRes.buying_power_available_funds_value);
    positionValue = (TextView) v.findViewById(AppResources.IdRes.position_value_id);
    positionHeader = v.findViewById(AppResources.IdRes.position_value_header);
    positionCopyIcon = v.findViewById(AppResources.IdRes.position_value_copy_icon);
    positionContainer = v.findViewById(AppResources.IdRes.position_value_container);
    // Cleared so that placeholder text from the layout is not shown before the first setter call.
    accountValue.setText("");
    availableFundsValue.setText("");
    positionValue.setText("");
    // Mirrors the copy icon horizontally in right-to-left layouts.
    if (ViewUtils.isRightToLeft()) {
      positionCopyIcon.setScaleX(-1f);
    }
  }

  public void setAccountValue(Account account) {
    // set the values in the account display field
    accountValue.setText((account != null && !account.equals(Account.EMPTY)) ? account.getDisplayName() : naText);
  }

  /**
   * Displays the position and lets the user copy it into the order.
   * 
   * @param posValue - position value to display.
   */
  public void setPositionValue(String posValue, final OrderEntryDataHolder order) {
    // The holder is reused across updates, so the handlers from an earlier copyable position are
    // dropped first; otherwise a later N/A or "0" position would keep an active copy action.
    positionContainer.setOnClickListener(null);
    positionHeader.setOnClickListener(null);
    positionContainer.setClickable(false);
    positionHeader.setClickable(false);
    positionCopyIcon.setVisibility(View.GONE);

    positionValue.setText(AppLog.isEmpty(posValue) ? naText : posValue);
    // Copying is offered only when the text is not empty, not the literal "0" and not the N/A
    // text; for example "-100" enables it, while "0" and "N/A" do not.
    if (AppLog.isNotEmpty(posValue) && !"0".equals(posValue) && !naText.equalsIgnoreCase(posValue)) {
      View.OnClickListener listener = createCopyListener(posValue, order);

      positionContainer.setOnClickListener(listener);
      positionHeader.setOnClickListener(listener);
      positionCopyIcon.setVisibility(View.VISIBLE);
    }
  }

  private View.OnClickListener createCopyListener(final String text, final OrderEntryDataHolder order) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // For "-100" the parsed value is -100 and the absolute value is 100, so
        // setAmountValue(100) is called; a value that parses to zero leaves the order untouched.
        double value = ViewUtils.parseNumber(StringUtils.transform(text)).doubleValue();
        value = Math.abs(value);

        if (value > 0) {
          order.setAmountValue(value);
        }
      }
    };
  }

  /**
   * @param fundsValue - value to display.
   * @param ap - ap display.
   */
  void setAvailableFunds(String fundsValue, boolean ap) {
    // For "1234.5" the text parses and is shown through LocaleConfig.formatAmount; text that
    // Double.parseDouble rejects, such as "1,234", is shown exactly as given.
    if (AppLog.isEmpty(fundsValue)) {
      fundsValue = naText;
    } else {
      Double d = parseNumberOrNull(fundsValue);
      if (d != null) {
        fundsValue = LocaleConfig.formatAmount(d);
      }
    }
    availableFundsValue.setText(fundsValue);
    availableFundsLabel.setText(ap ? AppResources.StringKey.AVAILABLE_TO_TRADE : AppResources.StringKey.BUYING_POWER);
  }

  /**
   * Returns null for empty text and for anything Double.parseDouble rejects, so callers can fall
   * back to the raw text instead of catching an exception.
   */
  public static Double parseNumberOrNull(String s) {
    if (AppLog.isEmpty(s)) {
      return null;
    }
    Double d;
    try {
      d = Double.parseDouble(s);
    } catch (NumberFormatException nfe) {
      d = null; // can't parse the number
    }
    return d;
  }
}
