/*
 * Receives either a text message or a list of links.
 */
package app.control;

import java.util.List;

public interface LinksListener {
    void onMessage(String message);

    void onLinks(List<String> links);
}
