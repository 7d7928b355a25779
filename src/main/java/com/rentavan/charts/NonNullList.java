/*
 * A list that throws NullPointerException from each overridden insertion method (add, addAll and
 * set) whenever a null would enter it. Instances come from copyOf or from the no-argument
 * constructor.
 */
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that does not permit <code>null</code> elements.
 *
 * @param <E>
 *            The type of the elements of the list.
 */
class NonNullList<E> extends ArrayList<E> {
    private static final long serialVersionUID = 8109538979144194735L;

    static <E> NonNullList<E> copyOf(Collection<? extends E> collection) {
        return new NonNullList<E>(collection);
    }

    private NonNullList(Collection<? extends E> c) {
        super(c);
        // The elements are copied first and checked afterwards. If the collection holds a null,
        // the exception leaves the constructor, so no list is ever returned.
        rejectNull(c.contains(null));
    }

    NonNullList() {
        super();
    }

    @Override
    public boolean add(E value) {
        // The check runs before super.add, so a rejected null leaves the list unchanged; the other
        // overrides follow the same order.
        rejectNull(value == null);
        return super.add(value);
    }

    @Override
    public void add(int index, E value) {
        rejectNull(value == null);
        super.add(index, value);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        rejectNull(collection.contains(null));
        return super.addAll(collection);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        rejectNull(collection.contains(null));
        return super.addAll(index, collection);
    }

    @Override
    public E set(int index, E value) {
        rejectNull(value == null);
        return super.set(index, value);
    }

    /**
     * Callers pass the condition already evaluated, either a single-value null test or
     * contains(null) on a whole collection.
     */
    private void rejectNull(boolean reject) {
        if (reject) {
            throw new NullPointerException("Cannot add null elements.");
        }
    }
}
