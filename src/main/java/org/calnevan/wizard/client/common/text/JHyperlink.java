/*
 * A Swing label that looks and acts as a hyperlink: the constructor sets the hand cursor and a
 * click listener once, setText wraps non-blank text in an HTML anchor so the label draws it as a
 * link, and setURL stores the target that a click opens in the system browser. Text and URL are
 * set separately, so one can change without the other.
 */
package org.calnevan.wizard.client.common.text;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A label that shows its text as a link and opens its URL in the browser when clicked.
 */
public class JHyperlink extends JLabel {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(JHyperlink.class);

    /**
     * Target of a click; null until setURL is called.
     */
    private String url;

    public JHyperlink() {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks before setURL, or with a blank URL, do nothing.
                if (StringUtils.isNotBlank(url)) {
                    try {
                        Desktop.getDesktop().browse(URI.create(url));
                    }
                    catch (Exception ex) {
                        // URI.create throws on malformed text, and the desktop calls throw where
                        // browsing is not supported; both are only logged, so a click never raises
                        // an exception.
                        LOGGER.warn("Open the link failed: {}", url, ex);
                    }
                }
            }
        });
    }

    @Override
    public void setText(String text) {
        // Blank or null text is passed through unchanged, so an empty label shows no empty link.
        super.setText(StringUtils.isNotBlank(text) ? "<html><a href=\"\">" + text + "</a></html>" : text);
    }

    public void setURL(String url) {
        this.url = url;
    }
}
