/*
 * Base filter that accepts a bar whose headPosition is at or below its headLimit.
 */
package app.filter;

import chart.Bar;

class LessEqualStartFilter implements Filter2 {

    @Override
    public boolean matches(Bar bar) {
        return bar.headPosition() <= bar.headLimit();
    }
}
