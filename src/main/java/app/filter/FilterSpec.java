/*
 * Factory for the two filter chains a spec can build: a plain one and one that may also count
 * matching history events.
 */
package app.filter;

public interface FilterSpec {
    Filter2 buildWithoutCount();
    Filter2 buildWithCount();
}
