/*
 * Base filter that accepts a bar whose reverseHeadPosition is at or below its reverseHeadLimit.
 */
package app.filter;

import chart.Bar;

class LessEqualEndFilter implements Filter2 {

    @Override
    public boolean matches(Bar bar) {
        return bar.reverseHeadPosition() <= bar.reverseHeadLimit();
    }
}
