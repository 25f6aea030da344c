package partitions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The values asked for each partition of a position (market value, P&L, ...), by their server
 * keys.
 */
public class PartitionFlags {
    private final List<String> m_flags;

    public PartitionFlags(String[] flags) {
        m_flags = new ArrayList<>(Arrays.asList(flags));
    }

    public PartitionFlags add(String flag) {
        m_flags.add(flag);
        return this;
    }

    public List<String> flags() {
        return m_flags;
    }
}
