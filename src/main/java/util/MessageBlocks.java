package util;

import java.util.ArrayList;

import messages.MessageBlock;

/**
 * The blocks of a message body, in the order they occur (messages.MessageParser).
 */
public class MessageBlocks extends ArrayList<MessageBlock> {
}
