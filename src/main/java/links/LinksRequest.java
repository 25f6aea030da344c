package links;

import messages.MessageConstants;
import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * Asks the server for the links of one or more types (message "ln", one LINK_TYPE field each).
 */
public class LinksRequest extends MessageRequest {

    private LinksRequest() {
        super(MessageConstants.LINKS);
    }

    public static LinksRequest forType(String type) {
        return forTypes(new String[]{type});
    }

    public static LinksRequest forTypes(String[] types) {
        LinksRequest r = new LinksRequest();
        for (String type : types) {
            r.add(FieldKeys.LINK_TYPE.create(type));
        }
        return r;
    }
}
