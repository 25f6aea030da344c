/*
 * Builds the bot handshake payload for an order-driven start. When an origin id is present, it
 * writes a "BOT" object with that id and, if order data exists, an "ORDER" object holding the
 * fields that have values; a conid is written separately as "CEX". Text fields are kept only when
 * non-empty, and numeric fields only when they parse to something other than Double.MAX_VALUE.
 * getAdditionalFields supplies the array from TwsLinkTool.
 */
package atws.activity.ibbot;

import utils.AppLog;
import utils.LocaleConfig;

import webapp.WebAppHandshakePayload;

import atws.shared.activity.order.OrderDataParcelFactory;
import atws.shared.util.TwsLinkTool;

import messages.codec.BooleanCodec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BotOrderSubscription extends WebAppHandshakePayload  {

    private final String originId;
    private final String conid;
    private final OrderDataParcelFactory orderData;

    public BotOrderSubscription(String appVersion, String clientName, String originId, String conid,
            OrderDataParcelFactory orderData) {
        super(appVersion, clientName);
        this.originId = originId;
        this.conid = conid;
        this.orderData = orderData;
    }

    @Override
    protected void fillPayload(JSONObject destination) throws JSONException {
        // Without an origin id no "BOT" object is written at all, even if order data is set; the
        // "CEX" step below does not depend on it.
        if (originId != null){
            JSONObject bot = new JSONObject();
            bot.put("ORIGIN_ID", originId);
            if (orderData != null) {
                JSONObject order = new JSONObject();
                Object size = orderData.getSize();
                Boolean isCashQuantity = orderData.isCashQuantity();
                if (hasValue(size)) {
                    // The size goes under "CASH_SIZE" only when isCashQuantity is true; a null or
                    // false flag puts it under "SIZE".
                    if (isCashQuantity != null && isCashQuantity) {
                        order.put("CASH_SIZE", size.toString());
                    } else {
                        order.put("SIZE", size.toString());
                    }
                }
                Object tif = orderData.getTimeInForce();
                if (hasValue(tif)) {
                    order.put("TIF", tif.toString());
                }
                Object lp = orderData.getLimitPrice();
                if (isValidNumber(lp)) {
                    order.put("LP", lp);
                }
                Object dispSz = orderData.getDisplaySize();
                if (hasValue(dispSz)) {
                    order.put("DSZ", dispSz);
                }
                Object sp = orderData.getStopPrice();
                if (isValidNumber(sp)) {
                    order.put("SP", sp);
                }
                Object ta = orderData.getTrailingAmount();
                if (isValidNumber(ta)) {
                    order.put("TA", ta);
                }
                Object tu = orderData.getTrailingUnit();
                if (hasValue(tu)) {
                    order.put("TU", tu);
                }
                Object orth = orderData.getOrthogonal();
                // The value is read as text and parsed, so anything other than "true" in any
                // letter case becomes false before BooleanCodec encodes it.
                if (hasValue(orth)) {
                    order.put("ORTH", BooleanCodec.encode(Boolean.parseBoolean(orth.toString())));
                }
                Object tt = orderData.getTriggerTime();
                if (isValidNumber(tt)) {
                    order.put("TT", tt);
                }
                Object roa = orderData.getRoa();
                if (isValidNumber(roa)) {
                    order.put("ROA", roa);
                }
                Object ot = orderData.getOutsideRth();
                if (hasValue(ot)) {
                    order.put("OT", ot);
                }
                Object rop = orderData.getRop();
                if (isValidNumber(rop)) {
                    order.put("ROP", rop);
                }
                Object allocId = orderData.getAllocationId();
                if (hasValue(allocId)) {
                    order.put("ALLOC_ID", allocId);
                }
                Object allocMth = orderData.getAllocationMethod();
                if (hasValue(allocMth)) {
                    order.put("ALLOC_MTH", allocMth);
                }
                Object allocPct = orderData.getAllocationPct();
                if (hasValue(allocPct)) {
                    order.put("ALLOC_PCT", allocPct);
                }
                // SIDE is always written; a null side becomes the text "null".
                order.put("SIDE", "" + orderData.getSide());
                bot.put("ORDER", order);
            }
            destination.put("BOT", bot);

            AppLog.logVerbose("IBot startup: conid: " + conid + " params: " + bot.toString());
        }
        if (conid != null) {
            destination.put("CEX", conid);
        }
    }

    /**
     * True when the value is non-null and its text is non-empty.
     */
    private static boolean hasValue(Object tif) {
        return tif != null && AppLog.isNotEmpty(tif.toString());
    }

    /**
     * A value counts as a number unless LocaleConfig.parseNumber returns Double.MAX_VALUE for its
     * text.
     */
    private static boolean isValidNumber(Object lp) {
        return lp != null && LocaleConfig.parseNumber(lp.toString()).doubleValue() != Double.MAX_VALUE;
    }

    @Override
    protected JSONArray getAdditionalFields() {
        return TwsLinkTool.toJsonArray();
    }
}
