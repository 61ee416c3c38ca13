package com.melrinia.jni;

/**
 * CMalloc represents memory allocated in native process.<br/>
 * Class provides method {@link #free()}<br/>
 * which is a wrapper of corresponding C <b>free</b> function.<br/>
 * @see com.melrinia.jni.CPtr
 */
public class CMalloc extends CPtr {
	protected int             size;
	

	private static native long malloc(int bytes);
	private static native void free  (long addr);
	private CMalloc() {
	}

/**
 * Create buffer of bytes.
 * @param size size of buffer
 * @throws OutOfMemoryError if native allocation fails
 */
	public CMalloc(int size) {
		this.size = size;
		// A zero return from the native allocator means failure, so the constructor throws rather
		// than leave an object pointing at nothing.
		peer = malloc(size);
		if (peer == 0)
			throw new OutOfMemoryError();
	}
/**
 * Get allocated memory size
 * @return allocated memory size
 */
	public int getSize() {
		return size;
	}
	
/**
 * Free memory allocated in constructor.
 * This object will point to NULL after this call.
 * No memory accessing is allowed after this call.
 */
	public void free() {
		free(peer);
		// Zeroing the peer marks this object as released. A second call passes 0 to the native
		// free.
		peer = 0;
	}
	
    /**
     * Shift CPtr by some offset into this object
     */
    public CPtr shiftCPtr(int offset) {
      CPtr rc = new CPtr();
      // Only the address is copied. The returned CPtr shares this block and must not be used after
      // free().
      rc.peer = this.peer + offset;
      return rc;
    }
}
