/*
 * Predicate over a chart Bar that each filter in this package implements; wrappers combine several
 * of them into one chain.
 */
package app.filter;

import chart.Bar;

public interface Filter2 {
    boolean matches(Bar bar);
}
