package atws.activity.partitions;

import atws.activity.portfolio.PortfolioActivity;

/**
 * The portfolio screen opened when positions are shown by partition; it shows the same positions
 * table.
 */
public class PartitionedPortfolioActivity extends PortfolioActivity {
}
