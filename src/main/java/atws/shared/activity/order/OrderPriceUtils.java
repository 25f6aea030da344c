package atws.shared.activity.order;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashSet;

import app.control.OrderRecord;
import account.Account;
import app.orders.ContractOrder;
import app.orders.OrderRequest;
import utils.AppLog;
import utils.CryptoUtils;
import utils.LocaleConfig;
import model.ActivityModel;
import contract.ContractInfo;

/**
 * Static helpers for order prices; Double.MAX_VALUE is the "no price" result throughout.
 */
public class OrderPriceUtils {
	
	/**
	 * Static, so the ids persist across activities and orders until clearShown() empties the set.
	 */
	private static HashSet<Integer> shownIds = new HashSet<Integer>();

	/** 
	 * Shows the price rule dialog once per id.
	 */
	static void showRuleDialog(ActivityModel conidEx, ContractOrder  order, Activity activity)  {
		// Missing inputs return early without recording the id, so a later call can still show the
		// dialog.
		if (ActivityModel.isEmpty(conidEx) || order == null || activity == null) {
			return;
		}	
		
		if (order != null && order.hasPriceRule() && !shownIds.contains(conidEx.getConid())) {
			// The id is recorded before the dialog is requested, so a failed show is not retried
			// until clearShown().
			shownIds.add( conidEx.getConid() );
			
			Bundle bundle = new Bundle();
			bundle.putString("atws.order.rule.trading.currency", order.tradingCurrency());
			bundle.putString("atws.order.rule.price.magnifier", "" + order.priceMagnifier());		
			// showDialog(int, Bundle) hands the bundle to the activity's dialog creation.
			activity.showDialog(165, bundle);
		}
	}

	public static void clearShown() {
		shownIds.clear();
	}

	/**
	 * Returns MAX_VALUE for missing inputs or a pending-submit record; otherwise picks the price
	 * source by order type.
	 */
	static Double computeOrderPrice(OrderRecord rec, OrderRequest req, ContractOrder order) {
		if (rec == null || req == null)
			return Double.MAX_VALUE;
		
		if (ContractInfo.fromCode(rec.status()) == ContractInfo.PENDING_SUBMIT)
			return Double.MAX_VALUE;
		
		final Account acctType = Account.fromCode(req.orderType());
		Double price;
		
		if (acctType == Account.MARKET || acctType == Account.MARKET_ON_CLOSE || acctType == Account.MARKET_ON_OPEN) {
			price = computeAdjustedPrice(rec, req, order);
		} else if (acctType == Account.LIMIT) {
			price = ContractOrder.adjustPrice(req.limitPrice(), order);
		} else if (Account.isStopLimitType(acctType)) {
			price = ContractOrder.adjustPrice(req.auxPrice(), order);
		} else if (Account.isTrailingLimitType(acctType) || Account.isPeggedToStockType(acctType) ) {
			// These types get no price here, but the isInvalid check below may still replace it
			// with the default price.
			price = Double.MAX_VALUE;
		} else if (acctType == Account.STOP || acctType == Account.TRAILING_STOP || 
				acctType == Account.RELATIVE || acctType == Account.MIDPRICE ||
				acctType == Account.LIMIT_ON_CLOSE || acctType == Account.LIMIT_ON_OPEN || 
				acctType == Account.MARKET_TO_LIMIT || acctType == Account.PEGGED_TO_MARKET	|| 
				acctType == Account.PEGGED_TO_MIDPOINT) {
			price = computeDefaultPrice(rec, order); 
		} else {
			price = Double.MAX_VALUE;
		}
		
		// Any result rejected by isInvalid falls back to last/mark/close price.
		if (AppLog.isInvalid(price)) {
			price = computeDefaultPrice(rec, order);
		}
		
		return price;
	}

	/**
	 * Buy takes the lower of limit and bid, sell the higher of limit and ask, e.g. buy limit 10.5
	 * with bid 10.2 gives 10.2.
	 */
	public static Double computeAdjustedPrice(OrderRecord rec, OrderRequest req, ContractOrder order) {
		CharSequence quantity;
		if (req != null) {
			quantity = req.quantity();
		} else {
			quantity = null; 
		}
		
		if (AppLog.isEmpty(quantity)) {
			return Double.MAX_VALUE; //not-a-price
		}

		Double askPx = AppLog.valueOrDefault(req.limitPrice(), Double.MAX_VALUE);
		// Any side other than 'B' is treated as a sell.
		if ('B' == req.side()) {
			Double bidPrice = LocaleConfig.parseDouble(rec.getBid());
			
			if (!AppLog.isInvalid(bidPrice) && (AppLog.isInvalid(askPx) || askPx > bidPrice)) { 
				askPx = bidPrice;
			}
		} else {
			Double offerPrice = LocaleConfig.parseDouble(rec.getAsk());
			
			if (!AppLog.isInvalid(offerPrice) && (AppLog.isInvalid(askPx) || askPx < offerPrice)) { 
				askPx = offerPrice;
			}
		}
		
		return ContractOrder.adjustPrice(askPx, order);
	}

	/**
	 * The first non-empty field wins even if it fails to parse; only mark and close are normalized
	 * first.
	 */
	public static Double computeDefaultPrice(OrderRecord rec, ContractOrder order) {
		if (rec == null)
			return Double.MAX_VALUE;
		
		Double price = Double.MAX_VALUE;
		String priceStr = rec.lastPrice();
		if (AppLog.isNotEmpty((CharSequence)priceStr)) {
			price = LocaleConfig.parseDouble(priceStr);
		} else if (AppLog.isNotEmpty((CharSequence) rec.markPrice())) {
			price = LocaleConfig.parseDouble(CryptoUtils.normalizeNumber(rec.markPrice()));
		} else if (AppLog.isNotEmpty((CharSequence) rec.closePrice())) {
			price = LocaleConfig.parseDouble(CryptoUtils.normalizeNumber(rec.closePrice()));
		} else if (AppLog.isNotEmpty((CharSequence) rec.priorClosePrice())) {
			price = LocaleConfig.parseDouble(rec.priorClosePrice());
		}
		
		return ContractOrder.adjustPrice(price, order);
	}
    
	/**
	 * Working means non-null and not cancelled, filled or inactive.
	 */
	static boolean isWorkingStatus(ContractInfo status) {
		return (status != null 
				&& status != ContractInfo.CANCELLED
				&& status != ContractInfo.FILLED
				&& status != ContractInfo.INACTIVE);
	}
}
