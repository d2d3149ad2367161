/*
 * Provides one shared comparator that sorts Comparable values in descending order; it and
 * NaturalOrdering return each other's single instance when reversed.
 */
package app.util;

import java.util.Comparator;

import u4.i_2;

/**
 * Swaps the operands, so b.compareTo(a) gives descending order. reversed() returns
 * NaturalOrdering.
 */
final class ReverseOrdering implements Comparator<Comparable<Object>> {
  public static final ReverseOrdering INSTANCE = new ReverseOrdering();

  private ReverseOrdering() {}

  @Override
  public int compare(Comparable<Object> a, Comparable<Object> b) {
    i_2.e(a, "a");
    i_2.e(b, "b");
    // For a=1, b=2 this returns 2.compareTo(1), which is positive, so 2 sorts before 1.
    return b.compareTo(a);
  }

  @Override
  public final Comparator<Comparable<Object>> reversed() {
    return NaturalOrdering.INSTANCE;
  }
}
