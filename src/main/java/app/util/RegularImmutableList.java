package app.util;

import java.util.Objects;

/**
 * Array-backed implementation of {@link ImmutableList}.
 */
final class RegularImmutableList extends ImmutableList {

  static final ImmutableList EMPTY = new RegularImmutableList(new Object[0], 0);

  /**
   * The array is shared, not copied, and may be longer than size; only the first size slots are
   * elements.
   */
  final transient Object[] elements;
  private final transient int size;

  RegularImmutableList(Object[] elements, int size) {
    this.elements = elements;
    this.size = size;
  }

  @Override
  final Object[] internalArray() {
    return elements;
  }

  @Override
  final int internalOffset() {
    return 0;
  }
  @Override
  public final Object get(int index) {
    Checks.checkElementIndex(index, size, "index");
    // Fails on a null slot rather than returning null.
    return Objects.requireNonNull(elements[index]);
  }

  @Override
  final int internalLength() {
    return size;
  }

  @Override
  final boolean isPartialView() {
    return false;
  }

  @Override
  final int copyInto(Object[] dst, int dstOff) {
    System.arraycopy(elements, 0, dst, dstOff, size);
    return dstOff + size;
  }

  @Override
  public final int size() {
    return size;
  }
}
