package com.melrinia.ui;

/**
 * Binary min-heap of tasks ordered by deadline. Elements are stored from index 1, the array grows dynamically.
 */
class MinHeap {
    /**
     * Slot 0 is never used; the children of k are at 2k and 2k+1, and its parent is at k/2.
     */
    private CancellableTask[] heap;
    private int size;
    private static final int GROW_STEP = 256;
    MinHeap() {
        heap = new CancellableTask[GROW_STEP];
        size = 0;
    }

    /**
     * Returns true when heap does not contains any elements
     * @return  heap state (empty)
     */
    boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns task with the lesser deadline. Heap remains unmodified.
     * @return  task with lesser deadline
     */
    CancellableTask peek() {
        // Returns null when empty; callers check isEmpty first.
        return heap[1];
    }

    /**
     * Removes minimum element in the heap.
     */
    void removeMin() {
        // Requires size >= 1: the last element moves to the root and is then sifted down.
        heap[1] = heap[size];
        heap[size--] = null; //free to garbage collection
        siftDown();
    }

    /**
     * Inserts task preserving heap property.
     * @param task  task to insert
     */
    void insert(CancellableTask task) {
        size++;
        // Grows when size reaches the array length, because slot 0 is unused; for example the
        // 256th insert grows the array to 512.
        if (size == heap.length) {
            //grow heap array by GROW_STEP elements
            CancellableTask[] hp = new CancellableTask[heap.length + GROW_STEP];
            System.arraycopy(heap, 0, hp, 0, size); //copy the first (size) elements
            heap = hp;
        }
        heap[size] = task;
        siftUp();
    }

    /**
     * Updates deadline of the minimal element and performs a heap operations to sift down it.
     * @param deadline new deadline of the minimal element
     */
    void updateTopKey(long deadline) {
        // Only sifts down, so the new deadline should not be earlier than the old one or the heap
        // order breaks.
        heap[1].deadline = deadline;
        siftDown();
    }

    /**
     * Removes all elements from the heap and sets its size to zero.
     */
    void clear() {
        for (int i = 1; i <= size; i++) {
            heap[i] = null;
        }
        size = 0;
    }

    //heap management

    private void siftUp() {
        int k = size;
        while (k > 1) {
            // Parent index is k/2; for example node 5 has parent 2.
            int parent = k >> 1;
            if (heap[parent].deadline > heap[k].deadline) {
                CancellableTask tmp = heap[parent];
                heap[parent] = heap[k];
                heap[k] = tmp;
                k = parent;
            } else {
                break;
            }
        }
    }
    private void siftDown() {
        int k = 1;
        int child;
        while ((child = k << 1) <= size) {
            //choose child with earlier deadline
            if (child < size && heap[child].deadline > heap[child+1].deadline) {
                child++; //right sibling executes before the left sibling
            }
            if (heap[k].deadline > heap[child].deadline) { //if child executes before parent, then swap
                CancellableTask tmp = heap[child];
                heap[child] = heap[k];
                heap[k] =tmp;
                k = child;  //from the current node down to the subheap
            } else { //heap property is preserved, no changes required
                break;
            }
        }
    }
}
