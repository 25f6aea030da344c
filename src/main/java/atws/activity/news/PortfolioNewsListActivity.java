package atws.activity.news;

/**
 * The news of the instruments held in the portfolio.
 */
public class PortfolioNewsListActivity extends NewsListActivity {
}
