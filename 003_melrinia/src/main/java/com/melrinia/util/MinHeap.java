package com.melrinia.util;

/**
 * Binary min-heap on waitTime stored from index 1, so slot 0 stays empty and the children of i are
 * 2i and 2i+1.
 */
class MinHeap
{
	private StateRunnable items[];
	private int size;
	private static final int INITIAL_CAPACITY = 256;

	MinHeap()
	{
		items = new StateRunnable[INITIAL_CAPACITY];
		size = 0;
	}

	// add an element to the heap
	void push(StateRunnable e)
	{
		++size;
		// Grows by INITIAL_CAPACITY once size reaches the array length: the 256th element moves
		// the heap into a 512-slot array.
		if (size == items.length)
		{
			// grow the array
			StateRunnable n[] = new StateRunnable[items.length + INITIAL_CAPACITY];
			System.arraycopy(items, 0, n, 0, size);
			items = n;
		}
		items[size] = e;
		siftUp();
	}

	// returns true if the heap is empty
	boolean isEmpty()
	{
		return size == 0;
	}

	// peek at the top of the heap
	StateRunnable peek()
	{
		// Returns null when the heap is empty.
		return items[1];
	}

	// pop the top of the heap
	void pop()
	{
		// Requires a non-empty heap. The last element moves to the root and sinks; with one
		// element the root is just cleared.
		items[1] = items[size];
		items[size--] = null;
		siftDown();
	}

	// update top
	void updateTop(long t)
	{
		// Any new time keeps the order: a smaller one leaves the top in place, a larger one sinks
		// it.
		items[1].waitTime = t;
		siftDown();
	}

	void clear()
	{
		for (int i = 1; i <= size; ++i)
			items[i] = null;
		size = 0;
	}

	// internal routine to maintain the heap property while adding an
	// element.
	private void siftUp()
	{
		for (int i = size; i > 1; )
		{
			int child = i;
			int parent = i >> 1; // i/2
			if (items[parent].waitTime <= items[child].waitTime) break;
			StateRunnable tmp = items[parent];
			items[parent] = items[child];
			items[child] = tmp;
			i = parent;
		}
	}

	// internal routine to maintain the heap property when removing an
	// element.
	private void siftDown()
	{
		for (int i = 1; ; )
		{
			int parent = i;
			int child = i << 1; // i*2
			if (child > size) break;
			// On equal times the left child is taken.
			if (child < size &&
				items[child].waitTime > items[child + 1].waitTime)
				++child;
			if (items[parent].waitTime <= items[child].waitTime) break;
			StateRunnable tmp = items[child];
			items[child] = items[parent];
			items[parent] = tmp;
			i = child;
		}
	}
}
