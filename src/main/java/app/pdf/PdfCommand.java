/*
 * Base request for PDF commands: it passes the command code to MessageRequest, adds the standard
 * tags, and reports one shared command type for every subclass.
 */
package app.pdf;

import listeners.IdentifiedCommand;
import listeners.TypedCommand;

import messages.MessageRequest;

public class PdfCommand extends MessageRequest implements TypedCommand, IdentifiedCommand {

    public static String commandType = "PDF_COMMAND_TYPE";

    public PdfCommand(String command) {
        super(command);
        this.addStandardTags();
    }

    @Override
    public String getCommandType() {
        return commandType;
    }
}
