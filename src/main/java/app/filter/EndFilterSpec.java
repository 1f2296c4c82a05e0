/*
 * Builds the filter chains that test reverse positions: a plain chain on reverseHeadPosition, and
 * a counting chain on reverseTailPosition that stays matched once it has matched.
 */
package app.filter;

public class EndFilterSpec extends BaseFilterSpec implements FilterSpec {
    public Filter2 buildWithoutCount() {
        // With additionalHeight 5 and reverseHeadLimit 50, a bar must be at or below 50 and below
        // 45, so the margin test decides.
        Filter2 filter = new LessEqualEndFilter();

        if(additionalHeight != 0 ) {
            filter = new BelowEndMarginFilter(filter, additionalHeight);
        }
        return  filter;
    }

    public Filter2 buildWithCount() {
        // Each build gets a new StickyFilter, so its once-true state belongs to that chain only;
        // the margin wrapper goes on next and counting goes outermost.
        Filter2 filter = new StickyFilter();
        if(additionalHeight != 0) {
            filter = new MinGainFilter(filter, additionalHeight);
        }
        if(minCount != 0) {
            filter = new CountingFilter(filter, minCount);
        }
        return filter;
    }
}
