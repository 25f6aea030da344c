package messages;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import util.MessageBlocks;
import utils.ObjectList;

/**
 * Reads the wire text of a message (see {@link MessageConstants}) into fields and blocks.
 * A block is a run of fields that starts at a pivot tag and lasts until the next pivot tag.
 */
public class MessageParser {

    /**
     * Parses a whole frame: the type code, then the fields.
     */
    public static FeatureUpdateMessage decode(String text) {
        int i = text.indexOf(MessageConstants.SOH);
        String type = i < 0 ? text : text.substring(0, i);
        String body = i < 0 ? "" : text.substring(i);
        return new FeatureUpdateMessage(type, body);
    }

    /**
     * All the fields of a body as one block.
     */
    public static MessageBlock parseBlock(String body) {
        MessageBlock block = new MessageBlock();
        for (Field f : parseFields(body)) {
            block.add(f);
        }
        return block;
    }

    /**
     * Only the fields of the given tags, as one block.
     */
    public static MessageBlock parse(String body, Integer[] tags) {
        MessageBlock block = new MessageBlock();
        for (Field f : parseFields(body)) {
            for (Integer t : tags) {
                if (t != null && t == f.getTag()) {
                    block.add(f);
                }
            }
        }
        return block;
    }

    /**
     * The blocks that start at the pivot tag; fields before the first pivot are not in any block.
     */
    public static List<MessageBlock> parse(int pivot, String body) {
        return parse(new int[]{pivot}, body, false);
    }

    public static MessageBlocks parse(int[] pivots, String body) {
        return parse(pivots, body, false);
    }

    /**
     * Every value of a body by its tag: the values of a tag in the order they occur.
     */
    public static Hashtable<Integer, ObjectList> parse(String body) {
        Hashtable<Integer, ObjectList> res = new Hashtable<Integer, ObjectList>();
        for (Field f : parseFields(body)) {
            ObjectList values = res.get(f.getTag());
            if (values == null) {
                values = new ObjectList();
                res.put(f.getTag(), values);
            }
            values.add(f.getValue());
        }
        return res;
    }

    /**
     * Blocks starting at any of the pivot tags. With keepLeading, the fields before the first
     * pivot (if any) form a block of their own at the front.
     */
    public static MessageBlocks parse(int[] pivots, String body, boolean keepLeading) {
        MessageBlocks blocks = new MessageBlocks();
        MessageBlock current = keepLeading ? new MessageBlock() : null;
        for (Field f : parseFields(body)) {
            if (isPivot(pivots, f.getTag())) {
                if (current != null && !current.isEmpty()) {
                    blocks.add(current);
                }
                current = new MessageBlock();
            }
            if (current != null) {
                current.add(f);
            }
        }
        if (current != null && !current.isEmpty()) {
            blocks.add(current);
        }
        return blocks;
    }

    private static boolean isPivot(int[] pivots, int tag) {
        for (int p : pivots) {
            if (p == tag) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits SOH-separated tag=value fields. A piece without a numeric tag is skipped.
     */
    public static List<Field> parseFields(String body) {
        List<Field> fields = new ArrayList<Field>();
        if (body == null) {
            return fields;
        }
        int start = 0;
        int len = body.length();
        while (start <= len) {
            int end = body.indexOf(MessageConstants.SOH, start);
            if (end < 0) {
                end = len;
            }
            if (end > start) {
                String piece = body.substring(start, end);
                int eq = piece.indexOf(MessageConstants.TAG_SEPARATOR);
                if (eq > 0) {
                    try {
                        fields.add(new Field(Integer.parseInt(piece.substring(0, eq)), piece.substring(eq + 1)));
                    } catch (NumberFormatException e) {
                        // not a field
                    }
                }
            }
            start = end + 1;
        }
        return fields;
    }
}
