package app.function;

import app.core.BaseFunction;

/**
 * A BaseFunction that takes no argument and yields one untyped result.
 */
public interface Supplier extends BaseFunction {
    Object get();
}
