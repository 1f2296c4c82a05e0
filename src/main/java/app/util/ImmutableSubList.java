package app.util;

/**
 * A sublist of an ImmutableList.
 */
final class ImmutableSubList extends ImmutableList {

  final ImmutableList parent;
  final transient int offset;
  final transient int length;

  ImmutableSubList(ImmutableList parent, int offset, int length) {
    this.parent = parent;
    this.offset = offset;
    this.length = length;
  }

  @Override
  final Object[] internalArray() {
    return parent.internalArray();
  }

  @Override
  final int internalOffset() {
    return parent.internalOffset()+offset;
  }
  @Override
  public final Object get(int index) {
    Checks.checkElementIndex(index, length, "index");
    // The index is checked against this view's length, then shifted by offset into the parent.
    return parent.get(index + offset);
  }

  @Override
  final int internalLength() {
    return parent.internalOffset()+offset+length;
  }
  @Override
  final boolean isPartialView() {
    return true;
  }

  @Override
  public final ImmutableList subList(int fromIndex, int toIndex) {
    Checks.checkPositionIndexes(fromIndex, toIndex, length);
    // Builds from the parent directly: with offset 2, subList(1, 3) gives parent.subList(3, 5), so
    // chained calls do not stack views.
    return parent.subList(fromIndex + offset, toIndex + offset);
  }

  @Override
  public final int size() {
    return length;
  }
}
