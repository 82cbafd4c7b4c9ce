// Stand-in for the commercial JIDE wizard's style switch. The stand-in draws one style (a banner on top, the steps
// on the left), so the style chosen does not change it.
package com.jidesoft.wizard;

/**
 * setStyle has an empty body here, so the chosen style is ignored. In JIDE, it sets the style that
 * wizards created afterwards are drawn with.
 */
public final class WizardStyle {

    private WizardStyle() {
    }

    /**
     * @param style
     *            the style of the wizards opened next; the stand-in has one
     */
    public static void setStyle(int style) {
    }
}
