/*
 * Bar filter that adds one condition to its delegate's test: reverseTailPosition must exceed
 * reverseTailLimit by more than minGain.
 */
package app.filter;

import chart.Bar;

class MinGainFilter extends WrappingFilter {
    private int minGain;

    MinGainFilter(Filter2 delegate, int minGain) {
        super(delegate);
        this.minGain = minGain;
    }
    @Override
    public boolean matches(Bar bar) {
        int start = bar.reverseTailLimit();
        // For example, with a limit of 10 and minGain 4, position 15 passes and 14 fails.
        return super.matches(bar) && bar.reverseTailPosition() > start+minGain;
    }
}
