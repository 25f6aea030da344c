package remote.app.tools.model;

/**
 * The tools a link may open in the app by name. Only the message center tool is named here; the
 * other tools use their own short ids (see atws.shared.util.TwsLinkTool).
 */
public final class ToolCatalog {

    public enum ToolKind {
        /** The message center. */
        MTA
    }

    private ToolCatalog() {
    }
}
