package app.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * An immutable {@link List} with reliable user-specified iteration order.
 */
public abstract class ImmutableList extends ImmutableCollection implements List, RandomAccess {

  /**
   * Returns the empty immutable list.
   */
  public static ImmutableList empty() {
    return RegularImmutableList.EMPTY;
  }

  /**
   * Returns an immutable list containing the given elements, in order. Immutable lists that are
   * not partial views are returned without copying.
   */
  public static ImmutableList copyOf(Collection elements) {
    // Non-partial immutable lists are returned as is; a partial view is copied so the result does
    // not keep the parent's larger array.
    if (elements instanceof ImmutableCollection) {
      ImmutableList list = ((ImmutableCollection) elements).asImmutableList();
      if (list.isPartialView()) {
        Object[] array = list.toArray();
        list = wrapArray(array, array.length);
      }
      return list;
    }
    // Elements are snapshotted once and nulls rejected, naming the first null's index.
    Object[] array = elements.toArray();
    for(int i=0;i<array.length;i++) {
      if(array[i]==null) {
        throw new NullPointerException("at index " + i);
      }
    }
    return wrapArray(array, array.length);
  }

  /**
   * Views the array as an immutable list. The array is not copied.
   */
  static ImmutableList wrapArray(Object[] elements, int length) {
    // Empty input always maps to the shared EMPTY instance.
    return length == 0 ? RegularImmutableList.EMPTY : new RegularImmutableList(elements, length);
  }

  ImmutableList() {}

  @Override
  public final Iterator iterator() {
    return listIterator(0);
  }

  @Override
  public final ListIterator listIterator() {
    return listIterator(0);
  }

  @Override
  public final UnmodifiableListIterator listIterator(int index) {
    // The index may equal size, placing the cursor after the last element.
    Checks.checkPositionIndex(index, size(), "index");
    // All empty lists share one iterator; with no elements its cursor can never move.
    return isEmpty()
        ? EMPTY_ITERATOR
        : new ListElementIterator(this, index);
  }

  @Override
  public final ImmutableList asImmutableList() {
    return this;
  }

  @Override
  public ImmutableList subList(int fromIndex, int toIndex) {
    Checks.checkPositionIndexes(fromIndex, toIndex, size());
    int length = toIndex - fromIndex;
    // The full range returns this list and an empty range the shared empty list, so neither
    // allocates.
    if (length == size()) {
      return this;
    }
    switch (length) {
      case 0:
        return ImmutableList.empty();
      default:
        return new ImmutableSubList(this, fromIndex, length);
    }
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof List)) {
      return false;
    }
    List other = (List) obj;
    int size = size();
    if (size != other.size()) {
      return false;
    }
    // RandomAccess lists are compared by index; others by iterator, then checked for leftover
    // elements.
    if (other instanceof RandomAccess) {
      for (int i = 0; i < size; i++) {
        if (!Equality.equal(get(i), other.get(i))) {
          return false;
        }
      }
      return true;
    } else {
      Iterator iterator = iterator();
      Iterator otherIterator = other.iterator();
      while (iterator.hasNext()) {
        if (!otherIterator.hasNext() || !Equality.equal(iterator.next(), otherIterator.next())) {
          return false;
        }
      }
      return !otherIterator.hasNext();
    }
  }

  @Override
  public final int hashCode() {
    int hashCode = 1;
    for (int i = 0; i < size(); i++) {
      // Same formula as the List contract, so equal lists of other types hash alike; get never
      // returns null.
      hashCode = 31 * hashCode + get(i).hashCode();
    }
    return hashCode;
  }

  @Override
  public final boolean contains(Object object) {
    return indexOf(object) >= 0;
  }

  @Override
  public final int indexOf(Object object) {
    // get never yields null, so a null query has no match.
    if (object == null) {
      return -1;
    }
    for (int i = 0; i < size(); i++) {
      if (object.equals(get(i))) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public final int lastIndexOf(Object object) {
    if (object == null) {
      return -1;
    }
    for (int i = size() - 1; i >= 0; i--) {
      if (object.equals(get(i))) {
        return i;
      }
    }
    return -1;
  }

  // Mutation operations

  @Override
  public final void add(int index, Object element) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean addAll(int index, Collection newElements) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final Object remove(int index) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final Object set(int index, Object element) {
    throw new UnsupportedOperationException();
  }

  /**
   * Copies the elements to the start of {@code dst} and returns their count.
   */
  @Override int copyInto(Object[] dst, int offset) {
    for (int i = 0, n = size(); i < n; i++) {
      dst[i] = get(i);
    }
    return size();
  }

  private static final UnmodifiableListIterator EMPTY_ITERATOR = new ListElementIterator(RegularImmutableList.EMPTY, 0);
}
