/*
 * Accepts a bar only when the delegate accepts it and at least minCount events in its history were
 * also accepted by the delegate. It counts those events by passing itself as the visitor to
 * visitHistory, whose events arrive in accept.
 */
package app.filter;

import chart.Bar;
import chart.BarEvent;
import chart.BarFilterVisitor;

class CountingFilter extends WrappingFilter implements Filter2, BarFilterVisitor {
    /**
     * Reset at the start of each match and increased while visiting history.
     */
    private int matchCount;
    private int minCount;

    CountingFilter(Filter2 delegate, int minCount) {
        super(delegate);
        this.minCount = minCount;

    }

    @Override
    public void accept(BarEvent evt) {
        // Each event is cast to Bar and checked with the delegate, so a delegate that keeps state,
        // such as StickyFilter, sees these calls as well.
        if(super.matches((Bar) evt))
            matchCount++;
    }

    @Override
    public boolean matches(Bar bar) {
        // The count is instance state shared by accept and matches, and resetting it here keeps
        // counts from earlier bars out.
        matchCount = 0;
        bar.visitHistory(this);
        // For example, with minCount 3, a bar with only two accepted history events fails even if
        // the bar itself passes.
        return super.matches(bar) && matchCount >= minCount;
    }
}
