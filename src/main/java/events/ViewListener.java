package events;

/**
 * Listens to the views of an entry form (its host passes it on to the rows).
 */
public interface ViewListener {
}
