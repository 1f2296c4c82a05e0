package app.util;

import java.util.ListIterator;

/**
 * A list iterator that does not support {@code set()} or {@code add()}.
 *
 */
public abstract class UnmodifiableListIterator extends UnmodifiableIterator
    implements ListIterator {
  /**
   * Subclasses supply navigation; add and set, like remove, always throw, so iterating never
   * changes the list.
   */
  protected UnmodifiableListIterator() {}

  /**
   * Guaranteed to throw an exception and leave the underlying data unmodified.
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public final void add(Object e) {
    throw new UnsupportedOperationException();
  }

  /**
   * Guaranteed to throw an exception and leave the underlying data unmodified.
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public final void set(Object e) {
    throw new UnsupportedOperationException();
  }
}
