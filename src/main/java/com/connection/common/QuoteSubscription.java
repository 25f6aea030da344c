package com.connection.common;

/**
 * The market data subscription of a quote page, while the page has one.
 */
public class QuoteSubscription {
}
