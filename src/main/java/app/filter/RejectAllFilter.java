/*
 * Filter that matches no bar, whatever its positions.
 */
package app.filter;

import chart.Bar;

class RejectAllFilter implements Filter2 {

    @Override
    public boolean matches(Bar bar) {
        return false;
    }
}
