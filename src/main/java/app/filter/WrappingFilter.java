/*
 * Base for filters that add a condition to another filter; subclasses call super.matches first to
 * get the delegate's answer.
 */
package app.filter;

import chart.Bar;

abstract class WrappingFilter implements Filter2 {
    /**
     * Set once in the constructor; a null delegate makes matches throw NullPointerException.
     */
    private Filter2 delegate;

    WrappingFilter(Filter2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean matches(Bar bar) {
        return delegate.matches(bar);
    }
}
