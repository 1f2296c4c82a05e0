/*
 * One-argument callback that maps an input object to a result object.
 */
package app.function;

public interface Function extends kotlin.Function {
    Object apply(Object obj);
}
