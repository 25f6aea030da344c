/*
 * Adds bullet lists to Html.fromHtml output. Each li starts on its own line with a bullet and ends
 * with a newline, and a closing ul or ol adds one more line break.
 */
package atws.shared.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * The html tags that Html.fromHtml leaves out of help texts: list items start on a new line with a
 * bullet.
 */
public class HtmlTagHandler {

    private HtmlTagHandler() {
    }

    public static Html.TagHandler create(Activity activity) {
        return new Html.TagHandler() {
            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                if ("li".equalsIgnoreCase(tag)) {
                    if (opening) {
                        // A newline is added only when the text so far does not already end with
                        // one, so "<li>a</li><li>b</li>" gives "• a\n• b\n" with no empty line
                        // between the items.
                        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                            output.append('\n');
                        }
                        output.append("\u2022 ");
                    } else {
                        output.append('\n');
                    }
                } else if (("ul".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag)) && !opening) {
                    output.append('\n');
                }
            }
        };
    }
}
