/*
 * No-argument callback that produces an object on each get call.
 */
package app.function;

public interface Supplier extends kotlin.Function {
    Object get();
}
