package com.inet.search.index;

import com.inet.search.index.dataseries.SortedDataSeries;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * Holds sorted int values in an array.
 */
class SortedIntSet extends AbstractCollection<Integer> implements ValueCollection<Integer> {

  private static final float RESIZE_FACTOR = 1.5f;

  /**
   * All values that are in this set.
   */
  private int[] values;

  /**
   * Current size of this set.
   */
  private int size;

  /**
   * Constructor with default initial capacity.
   */
  public SortedIntSet() {
    // The default capacity is 3.
    this(3);
  }

  /**
   * Constructor with initial capacity.
   * @param capacity initial capacity
   */
  SortedIntSet(int capacity) {
    values = new int[capacity];
  }

  /**
   * Creates a new instance of this class.
   * @param values the sorted values. Please note: The content of array will be reused, do not use or modify this array afterwards. The size of the values are the capacity of the array, the size is allways values.length.
   */
  SortedIntSet(@Nonnull int[] values) {
    // The array is adopted as is. It must be sorted ascending without duplicates, because all
    // lookups use binary search.
    this.values = values;
    this.size = values.length;
  }

  @Override
  public boolean add(Integer o) {
    return addValue(o);
  }

  public boolean addValue(Integer val) {
    return insertSorted(val);
  }

  /**
   * Insert the value at its sorted position, but only if it is new.
   * @param val the value to insert
   * @return true if added
   */
  boolean insertSorted(int val) {
    int[] tmp = values;
    int len = size;
    int pos = Arrays.binarySearch(tmp, 0, len, val);
    if (pos >= 0) {
      // exists and done
      return false;
    }
    if (len == tmp.length) {
      // no free space, enlarge
      tmp = Arrays.copyOf(tmp, (int)(tmp.length * RESIZE_FACTOR + 1));
      values = tmp;
    }
    // binarySearch returned -(insertion point) - 1, so this recovers the insertion point.
    pos = -(pos + 1);
    if (pos < len) {
      System.arraycopy(tmp, pos, tmp, pos + 1, len - pos);
    }
    tmp[pos] = val;
    size++;
    return true;
  }

  @Override
  public boolean remove(Object o) {
    return removeInt((Integer)o);
  }

  /**
   * Remove the specified value.
   * @param value the value to remove
   * @return true if the value was found and removed
   */
  boolean removeInt(int value) {
    int[] d = this.values;
    int len = this.size;
    int pos = Arrays.binarySearch(d, 0, len, value);
    if (pos < 0) {
      // not found and done
      return false;
    }

    // Shifts the tail left. The old last slot keeps a stale value beyond size, which is never
    // read.
    System.arraycopy(d, pos + 1, d, pos, len - pos - 1);
    this.size--;
    return true;
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public int memorySize(int additionalObjects) {
    // A rough estimate: size times the per-object cost passed in, plus 32 fixed.
    return size * additionalObjects + 32;
  }

  @Override
  public boolean contains(Object o) {
    return containsInt((Integer)o);
  }

  boolean containsInt(int val) {
    return Arrays.binarySearch(values, 0, size, val) >= 0;
  }

  @Override
  @Nonnull
  public Iterator<Integer> iterator() {
    return new Iterator<Integer>() {
      // The iterator captures the array and size at creation. A later insert that grows the array
      // is not seen, but in-place shifts are.
      private int[] values = SortedIntSet.this.values;
      private int end = Math.min(SortedIntSet.this.size, values.length);
      private int pos = 0;

      @Override
      public boolean hasNext() {
        return pos < end;
      }

      public Integer nextValue() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return values[pos++];
      }

      @Override
      public Integer next() {
        return nextValue();
      }
    };
  }

  @Override
  @Nonnull
  public SortedDataSeries<Integer> asSortedSeries() {
    return new SortedDataSeries<Integer>() {
      private int[] values = SortedIntSet.this.values;
      // Walks from the largest value down to the smallest and returns null once exhausted.
      private int pos = Math.min(SortedIntSet.this.size, values.length);

      public Integer previousValue() {
        if (pos > 0) {
          return values[--pos];
        }
        return null;
      }

      @Override
      public Integer next() {
        return previousValue();
      }
    };
  }

}
