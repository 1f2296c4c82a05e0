/*
 * Bar filter that adds one condition to its delegate's test: headPosition must lie more than the
 * margin below headLimit.
 */
package app.filter;

import chart.Bar;

class BelowStartMarginFilter extends WrappingFilter {
    private int margin;

    BelowStartMarginFilter(Filter2 delegate, int margin) {
        super(delegate);
        this.margin = margin;
    }
    @Override
    public boolean matches(Bar bar) {
        int start = bar.headLimit();
        // For example, with headLimit 20 and margin 3, position 16 passes and 17 fails.
        return super.matches(bar) && bar.headPosition() < start-margin;
    }
}
