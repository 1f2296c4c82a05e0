/*
 * Builds the standard chains from head and tail positions: the plain chain tests headPosition
 * against headLimit, and the counting chain tests tailPosition against tailLimit and can also
 * count matching history events.
 */
package app.filter;

public class StandardFilterSpec extends BaseFilterSpec {


    public Filter2 buildWithoutCount() {
        // With additionalHeight 3 and headLimit 20, a bar must be at or below 20 and below 17.
        Filter2 filter = new LessEqualStartFilter();
        if(additionalHeight != 0 ) {
            filter = new BelowStartMarginFilter(filter, additionalHeight);
        }
        return filter;
    }

    public Filter2 buildWithCount() {
        // Wrapping order is base test, then margin, then counting outermost, so the counting step
        // applies the margin test to each history event too.
        Filter2 filter = new AtLeastEndFilter();
        if(additionalHeight != 0 ) {
            filter = new AboveStartMarginFilter(filter,  additionalHeight);
        }
        if(minCount != 0 ) {
            filter = new CountingFilter(filter, minCount);
        }
        return filter;
    }
}
