/*
 * Handshake request built from a fixed first argument and the given model code.
 */
package atws.activity.mfunds;

import atws.activity.webdrv.section.CexRequest;

public class MutualFundCexRequest extends CexRequest {
    public MutualFundCexRequest(String modelCode) {
        super("1", modelCode);
    }
}
