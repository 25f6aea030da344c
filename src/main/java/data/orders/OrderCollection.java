package data.orders;

import java.util.ArrayList;

import data.rows.OrderRowModel;

/**
 * The rows of the working orders. Readers iterate it synchronized on the collection, as its writer
 * changes it.
 */
public class OrderCollection extends ArrayList<OrderRowModel> {
}
