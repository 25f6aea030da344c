package atws.activity.portfolio;

import app.ui.base.AbstractDataItem;
import contract.ContractInfo;
import messages.MessageBlock;
import messages.fields.FieldKeys;
import model.ActivityModel;
import positions.ItemSource;
import positions.PositionTradeInfo;

/**
 * A position of the portfolio table, made from a block of the positions reply: its contract and
 * the texts of its columns (by field tag); a zero position is a closed row.
 */
public class PortfolioRow extends AbstractDataItem {
    static final FieldKeys.Key<?>[] COLUMNS = {FieldKeys.POSITION, FieldKeys.LAST_PRICE, FieldKeys.AVG_PRICE,
            FieldKeys.MARKET_VALUE, FieldKeys.UNREALIZED_PNL, FieldKeys.DAILY_PNL, FieldKeys.ORDER_CURRENCY, FieldKeys.POSITION_EXPIRY};

    public PortfolioRow(ItemSource source) {
        super(source);
    }

    public static PortfolioRow create(MessageBlock block) {
        return new PortfolioRow(source(block));
    }

    /** The position of a block: its contract and column texts. */
    public static ItemSource source(MessageBlock block) {
        ContractInfo type = ContractInfo.fromKey(FieldKeys.SEC_TYPE.get(block));
        PositionTradeInfo info = new PositionTradeInfo(FieldKeys.SYMBOL.get(block), FieldKeys.DESCRIPTION.get(block), FieldKeys.EXCHANGE.get(block), type);
        for (FieldKeys.Key<?> key : COLUMNS) {
            info.setText(key.getKey(), key.getText(block));
        }
        String position = FieldKeys.POSITION.get(block);
        info.setFlags(false, position == null || Double.parseDouble(position) == 0, false);
        return new ItemSource(info, new ActivityModel(FieldKeys.CONID_EX.get(block)));
    }

    /** The text of a column by its field. */
    public String text(FieldKeys.Key<?> key) {
        return loadText(key.getKey(), null);
    }
}
