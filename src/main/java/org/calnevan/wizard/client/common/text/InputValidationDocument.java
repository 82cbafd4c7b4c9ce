/*
 * Filters each insertion into a Swing text document: characters not in the allowed set are
 * dropped, and once the length limit is reached the rest of the inserted text is dropped as well.
 */
package org.calnevan.wizard.client.common.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that accepts only the allowed characters and at most the given number of them.
 */
public class InputValidationDocument extends PlainDocument {
    private static final long serialVersionUID = 1L;

    private final int maxLength;

    private final String allowedChars;

    public InputValidationDocument(int maxLength, String allowedChars) {
        this.maxLength = maxLength;
        this.allowedChars = allowedChars;
    }

    @Override
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
        // A null insertion is ignored rather than passed on.
        if (text == null) {
            return;
        }
        StringBuilder accepted = new StringBuilder();
        for (char ch : text.toCharArray()) {
            // Characters accepted earlier in this call are added to the current length so one
            // insertion cannot overshoot: with maxLength 4, length 2 and the allowed input "123",
            // only "12" is kept.
            if (allowedChars.indexOf(ch) > -1 && getLength() + accepted.length() < maxLength) {
                accepted.append(ch);
            }
        }
        super.insertString(offset, accepted.toString(), attributes);
    }
}
