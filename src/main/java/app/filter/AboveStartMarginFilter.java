/*
 * Bar filter that adds one condition to its delegate's test: tailPosition must lie more than a
 * margin above tailLimit.
 */
package app.filter;

import chart.Bar;

class AboveStartMarginFilter extends WrappingFilter {
    private int margin;

    AboveStartMarginFilter(Filter2 delegate, int margin) {
        super(delegate);
        this.margin = margin;
    }

    @Override
    public boolean matches(Bar bar) {
        int start = bar.tailLimit();
        // For example, with tailLimit 100 and margin 5, tailPosition 106 passes and 105 fails; the
        // delegate is checked first and short-circuits.
        return super.matches(bar) && bar.tailPosition() > start+margin;
    }
}
