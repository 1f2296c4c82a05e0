package app.function;

import app.core.BaseFunction;

/**
 * A BaseFunction that maps one untyped argument to one untyped result.
 */
public interface Function extends BaseFunction {
    Object apply(Object obj);
}
