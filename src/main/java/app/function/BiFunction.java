/*
 * Two-argument callback that combines both inputs into one result object.
 */
package app.function;

public interface BiFunction extends kotlin.Function {
    Object combine(Object obj, Object obj2);
}
