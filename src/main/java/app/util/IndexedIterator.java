package app.util;

import java.util.NoSuchElementException;

/**
 * An Iterator implementation shared by the implementations of ImmutableList.
 */
abstract class IndexedIterator extends UnmodifiableListIterator {
  /**
   * position stays within 0..size and is the index next() returns.
   */
  private final int size;
  private int position;

  protected IndexedIterator(int size, int position) {
    Checks.checkPositionIndex(position, size, "index");
    this.size = size;
    this.position = position;
  }

  @Override
  public final boolean hasNext() {
    return position < size;
  }

  @Override
  public final boolean hasPrevious() {
    return position > 0;
  }

  @Override
  public final Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return getElement(position++);
  }

  @Override
  public final int nextIndex() {
    return position;
  }

  @Override
  public final Object previous() {
    if (!hasPrevious()) {
      throw new NoSuchElementException();
    }
    // Decrementing first means next() followed by previous() returns the same element twice.
    return getElement(--position);
  }

  @Override
  public final int previousIndex() {
    return position - 1;
  }

  /** Returns the element with the specified index. */
  protected abstract Object getElement(int index);
}
