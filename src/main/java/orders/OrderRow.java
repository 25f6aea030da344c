package orders;

/**
 * A working order as a row of the orders model: its id and what its chart line shows.
 */
public interface OrderRow extends OrderData {
    Long getOrderId();
}
