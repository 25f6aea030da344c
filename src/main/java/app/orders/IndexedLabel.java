/*
 * Pairs an integer id with a label; only the id can be read back.
 */
package app.orders;

public class IndexedLabel {
    private final int id;
    private final String label;

    public int getId() {
        return this.id;
    }

    public IndexedLabel(int id, String label) {
        this.id = id;
        this.label = label;
    }
}
