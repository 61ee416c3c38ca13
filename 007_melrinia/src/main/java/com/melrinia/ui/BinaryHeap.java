package com.melrinia.ui;

/**
 * A min-heap of tasks ordered by startedAt. It uses index 1 as the root and leaves index 0 unused.
 */
class BinaryHeap {
   
//заранее выделяем массив на 256 элементов. если будет переполнение, придется 
//перевыделять память
   private static final int INITIAL_CAPACITY = 256;
   
   private int size;
   private BackgroundTask[] heap;
   
   BinaryHeap() {
      heap = new BackgroundTask[INITIAL_CAPACITY];
      size = 0;
   }
   
   void insert(BackgroundTask task) {
      //если массив переполнен, расширяем его на INITIAL_CAPACITY элементов
      if (++size == heap.length) {
         BackgroundTask[] copy = new BackgroundTask[heap.length + INITIAL_CAPACITY];
         System.arraycopy(heap, 0, copy, 0, size);
         heap = copy;
      }
      heap[size] = task; 
      siftUp();
   }
   
   boolean isEmpty() { return size == 0; }
   /**
    * Requires a non-empty heap.
    */
   BackgroundTask peek() { return heap[1]; }
   void pop() {
      // Moves the last element to the root, clears its old slot, then restores the order.
      heap[1] = heap[size];
      heap[size--] = null;
      siftDown(); 
   }
   
   /**
    * Changes the root key in place. Only sifting down follows, so newStart is expected to be no
    * earlier than the old value.
    */
   void updateTop(long newStart) {
      heap[1].startedAt = newStart;
      siftDown();
   }
   
   void clear() {
      for (int i = 1; i <= size; i++) {
         heap[i] = null;
      }
      size = 0;
   }
   
   private void siftUp() {
      int pos = size;
      while (pos > 1) {
         // With 1-based indexing, the parent of pos is pos/2 and the children are 2*pos and
         // 2*pos+1.
         int ppos = pos >> 1; //индекс родительского элемента
         if (heap[ppos].startedAt > heap[pos].startedAt) {
            //если родительский элемент больше - меняем элементы местами
            BackgroundTask tmp = heap[ppos];
            heap[ppos] = heap[pos];
            heap[pos] = tmp;
         } else break;
         pos = ppos;
      }
   }
   
   private void siftDown() {
      int pos = 1;
      int cpos = pos << 1;
      while (cpos <= size) {
         if (cpos < size && heap[cpos].startedAt > heap[cpos+1].startedAt) {
            //если есть правый потомок и он меньше левого
            cpos++;
         }
         if (heap[pos].startedAt > heap[cpos].startedAt) {
            //перемещаем вниз
            BackgroundTask tmp = heap[cpos];
            heap[cpos] = heap[pos];
            heap[pos] = tmp;
         } else break;
         pos = cpos;
         cpos = pos << 1;
      }
   }
}
