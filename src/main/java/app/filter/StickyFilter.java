/*
 * Filter that, once it has matched a bar whose reverseTailPosition reached its reverseTailLimit,
 * matches every later bar for the life of the instance.
 */
package app.filter;

import chart.Bar;

class StickyFilter implements Filter2 {
    private boolean lastMatch;

    @Override
    public boolean matches(Bar bar) {
        boolean match = lastMatch || bar.reverseTailPosition() >= bar.reverseTailLimit();
        // For example, calls with positions 3, 8 and 2 against a limit of 5 return false, true and
        // true.
        lastMatch = match;
        return match;
    }
}
