/*
 * Base filter that accepts a bar whose tailPosition has reached or passed its tailLimit; equality
 * counts as a match.
 */
package app.filter;

import chart.Bar;

class AtLeastEndFilter implements Filter2 {

    @Override
    public boolean matches(Bar bar) {
        return bar.tailPosition() >= bar.tailLimit();
    }
}
