// Stand-in for the commercial JIDE wizard's style switch: keeps the style the next wizard is drawn in. The
// stand-in draws one style (a banner on top, the steps on the left) whatever the value.
package com.jidesoft.wizard;

public final class WizardStyle {

    private static int style;

    private WizardStyle() {
    }

    public static void setStyle(int style) {
        WizardStyle.style = style;
    }

    public static int getStyle() {
        return style;
    }
}
