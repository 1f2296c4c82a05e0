package app.function;

import app.core.BaseFunction;

/**
 * A BaseFunction that combines two untyped arguments into one untyped result.
 */
public interface BiFunction extends BaseFunction {
    Object combine(Object obj, Object obj2);
}
