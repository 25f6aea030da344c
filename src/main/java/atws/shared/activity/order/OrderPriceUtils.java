/*
 * Derives a single display price for an order and shows a price rule dialog once per contract.
 * computeOrderPrice picks a source by order type: bid or ask for market types, the limit or aux
 * price for limit and stop-limit types, and the last known market price for several others. It
 * falls back to computeDefaultPrice when the pick is invalid. Each price taken from the order or
 * from market data passes through ContractOrder.adjustPrice, and Double.MAX_VALUE stands for no
 * price. showRuleDialog and clearShown share a static set of contract ids.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashSet;

import app.control.OrderRecord;
import orders.OrderType;
import app.orders.OrderStatus;
import columns.ColumnIds;
import app.orders.ContractOrder;
import app.orders.OrderRequest;
import utils.AppLog;
import utils.CryptoUtils;
import utils.LocaleConfig;
import model.ActivityModel;
import contract.ContractInfo;

public class OrderPriceUtils {
	
	/**
	 * Process-wide set of conids whose rule dialog was already shown; it is emptied only by
	 * clearShown.
	 */
	private static HashSet<Integer> shownIds = new HashSet<Integer>();

	/** 
	 * Shows the price rule dialog once per id.
	 */
	static void showRuleDialog(ActivityModel conidEx, ContractOrder  order, Activity activity)  {
		// Nothing is shown or recorded without an exchange-qualified conid, an order and an
		// activity.
		if (conidEx == null || AppLog.isEmpty(conidEx.getConidExchange()) || order == null || activity == null) {
			return;
		}	
		
		// The id is added before the dialog opens, so a second call for the same conid shows
		// nothing until clearShown runs.
		if (order != null && order.hasPriceRule() && !shownIds.contains(conidEx.getConid())) {
			shownIds.add( conidEx.getConid() );
			
			Bundle bundle = new Bundle();
			bundle.putString("atws.order.rule.trading.currency", order.tradingCurrency());
			// The magnifier is stored as a string because the bundle is read back as string
			// extras.
			bundle.putString("atws.order.rule.price.magnifier", "" + order.priceMagnifier());		
			activity.showDialog(165, bundle);
		}
	}

	public static void clearShown() {
		shownIds.clear();
	}

	/**
	 * Returns MAX_VALUE when there is no record or request, and while the order is PendingSubmit.
	 */
	static Double computeOrderPrice(OrderRecord rec, OrderRequest req, ContractOrder order) {
		if (rec == null || req == null)
			return Double.MAX_VALUE;
		
		if ("PendingSubmit".equals(rec.getStatus()))
			return Double.MAX_VALUE;
		
		final OrderType acctType = OrderType.fromCode(req.orderType());
		Double price;
		
		// For MARKET, MARKET_ON_CLOSE and MARKET_ON_OPEN orders the price comes from the quote
		// side, capped by the limit price (see computeAdjustedPrice).
		if (acctType == OrderType.MARKET || acctType == OrderType.MARKET_ON_CLOSE || acctType == OrderType.MARKET_ON_OPEN) {
			price = computeAdjustedPrice(rec, req, order);
		} else if (acctType == OrderType.LIMIT) {
			price = ContractOrder.adjustPrice(req.limitPrice(), order);
		} else if (OrderType.isStopLimitType(acctType)) {
			price = ContractOrder.adjustPrice(req.auxPrice(), order);
		} else if (OrderType.isTrailingLimitType(acctType) || OrderType.isPeggedToStockType(acctType) ) {
			price = Double.MAX_VALUE;
		} else if (acctType == OrderType.STOP || acctType == OrderType.TRAILING || 
				acctType == OrderType.RELATIVE || acctType == OrderType.MIDPRICE ||
				acctType == OrderType.LIMIT_ON_CLOSE || acctType == OrderType.LIMIT_ON_OPEN || 
				acctType == OrderType.MARKET_TO_LIMIT || acctType == OrderType.PEGGED_TO_MARKET	|| 
				acctType == OrderType.PEGGED_TO_MIDPOINT) {
			price = computeDefaultPrice(rec, order); 
		} else {
			price = Double.MAX_VALUE;
		}
		
		// Any branch result that AppLog.isInvalid rejects is replaced with the last, mark or close
		// price.
		if (AppLog.isInvalid(price)) {
			price = computeDefaultPrice(rec, order);
		}
		
		return price;
	}

	public static Double computeAdjustedPrice(OrderRecord rec, OrderRequest req, ContractOrder order) {
		CharSequence quantity;
		if (req != null) {
			quantity = req.quantity();
		} else {
			quantity = null; 
		}
		
		// Without a quantity no price is computed and MAX_VALUE is returned.
		if (AppLog.isEmpty(quantity)) {
			return Double.MAX_VALUE; //not-a-price
		}

		Double askPx = AppLog.valueOrDefault(req.limitPrice(), Double.MAX_VALUE);
		// Only 'B' is treated as a buy; every other side code takes the sell branch.
		if ('B' == req.side()) {
			Double bidPrice = LocaleConfig.parseDouble(rec.getBid());
			
			// For a buy, the lower of limit and bid wins, or the bid when the limit is invalid.
			// Example: limit 10.5 and bid 10.2 give 10.2.
			if (!AppLog.isInvalid(bidPrice) && (AppLog.isInvalid(askPx) || askPx > bidPrice)) { 
				askPx = bidPrice;
			}
		} else {
			Double offerPrice = LocaleConfig.parseDouble(rec.getAsk());
			
			// For a sell, the higher of limit and ask wins. Example: limit 10.0 and ask 10.3 give
			// 10.3.
			if (!AppLog.isInvalid(offerPrice) && (AppLog.isInvalid(askPx) || askPx < offerPrice)) { 
				askPx = offerPrice;
			}
		}
		
		return ContractOrder.adjustPrice(askPx, order);
	}

	public static Double computeDefaultPrice(OrderRecord rec, ContractOrder order) {
		if (rec == null)
			return Double.MAX_VALUE;
		
		Double price = Double.MAX_VALUE;
		// The fallback order is last, then mark, then close, then prior close. The first non-empty
		// text is used even if it does not parse; only mark and close are normalized first.
		String priceStr = rec.getLastPrice();
		if (AppLog.isNotEmpty(priceStr)) {
			price = LocaleConfig.parseDouble(priceStr);
		} else if (AppLog.isNotEmpty(rec.getFieldText(ColumnIds.MARK_PRICE))) {
			price = LocaleConfig.parseDouble(CryptoUtils.normalizeNumber(rec.getFieldText(ColumnIds.MARK_PRICE)));
		} else if (AppLog.isNotEmpty(rec.getClosePrice())) {
			price = LocaleConfig.parseDouble(CryptoUtils.normalizeNumber(rec.getClosePrice()));
		} else if (AppLog.isNotEmpty(rec.priorClosePrice())) {
			price = LocaleConfig.parseDouble(rec.priorClosePrice());
		}
		
		return ContractOrder.adjustPrice(price, order);
	}
    
	/**
	 * A status counts as working only when it is non-null and neither finished nor inactive.
	 */
	static boolean isWorkingStatus(String status) {
		return (status != null 
				&& !OrderStatus.isFinished(status)
				&& !OrderStatus.isInactive(status));
	}
}
