/*
 * Bar filter that adds one condition to its delegate's test: reverseHeadPosition must lie more
 * than the margin below reverseHeadLimit.
 */
package app.filter;

import chart.Bar;

class BelowEndMarginFilter extends WrappingFilter {
    private int margin;

    BelowEndMarginFilter(Filter2 delegate, int margin) {
        super(delegate);
        this.margin = margin;
    }

    @Override
    public boolean matches(Bar bar) {
        int start = bar.reverseHeadLimit();
        // For example, with a limit of 50 and margin 5, position 44 passes and 45 fails.
        return super.matches(bar) && bar.reverseHeadPosition() < start-margin;
    }
}
