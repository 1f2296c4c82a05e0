package app.util;

final class ListElementIterator extends IndexedIterator {
  private final ImmutableList list;

  ListElementIterator(ImmutableList list, int index) {
    super(list.size(), index);
    this.list = list;
  }

  @Override
  protected final Object getElement(int index) {
    // Reads through get, so each access gets the list's index check.
    return list.get(index);
  }
}
