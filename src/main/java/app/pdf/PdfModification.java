/*
 * Encodes a PDF modification as a text value built from a type and up to two numbers, with a
 * shared RESET instance holding the plain reset value.
 */
package app.pdf;

import utils.AppLog;

public class PdfModification {

    public static final PdfModification RESET = new PdfModification("reset");

    private String value;

    public String getValue() {
        return value;
    }

    private PdfModification(String value) {
        this.value = value;
    }

    public PdfModification(Double paramOne, Double paramTwo, PdfModType type) {

        // Validation failures return early and leave value null. BAR and COMBO need both numbers,
        // and every type except RESET needs the first.
        if ((type == PdfModType.COMBO || type == PdfModType.BAR) && (paramOne == null || paramTwo == null)) {
            AppLog.warning("Missing paramOne and/or paramTwo for pdf mod type:" + type);
            return;
        }
        if (type != PdfModType.RESET && paramOne == null) {
            AppLog.warning("Missing paramOne for pdf mod type:" + type);
            return;
        }

        switch (type) {
            case VOL:
                value = "vol:" + paramOne;
                break;
            case BAR:
                // Numbers are concatenated with Double.toString. For example, BAR with 1.0 and 2.0
                // gives bar:1.0#2.0, and COMBO with 0.2 and 1.5 gives vol:0.2|shift:1.5.
                value = "bar:" + paramOne + "#" + paramTwo;
                break;
            case SHIFT:
                value = "shift:" + paramOne;
                break;
            case COMBO:
                value = "vol:" + paramOne + "|shift:" + paramTwo;
                break;
            case RESET:
                value = "reset";
                break;
            default:
                AppLog.warning("Unknown PDF mod Type");
                value = null;
                break;
        }
    }

    /**
     * This compares values, so an instance built with type RESET counts as a reset too, not only
     * the RESET constant.
     */
    public boolean isReset() {
        return AppLog.equal(value, RESET.value);
    }

    public enum PdfModType {
        BAR, VOL, SHIFT, COMBO, RESET
    }
}
