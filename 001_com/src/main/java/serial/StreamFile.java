package serial;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;

public class StreamFile
{
	Database2 database;
	Database container;
	int id;
	int flags;
	String name;
	long timestamp;
	int size;
	private byte[] inlineData;

	private int headerSize;
	private PageExtents pageTable;

	/** File position. */
	int position;
    
	/**
	 * Loads a file descriptor from the given buffer.
	 * @param blockSize  size of the descriptor block
	 */
	StreamFile(Database c, int id, int blockSize, ByteBuffer buf) throws IOException
	{
		this.container = c;
		this.database = this.container.database;
		this.id = id;

		this.flags = buf.readUnsignedByte();

		this.name = buf.readString();
		this.timestamp = buf.readLong();
		size = buf.readInt();
		// Header size is the buffer position after the fixed fields, so the inline area is
		// whatever remains of the block minus the extent marker byte.
		this.headerSize = buf.position;

		// read page table
		this.pageTable = new PageExtents(buf);
	
		// A non-empty extent list means the content lives in database pages, which must be marked
		// allocated so the allocator never hands them out again.
		if (pageTable.head != null) { // large file

			for (PageExtents.Extent ex = pageTable.head; ex != null; ex = ex.next) {
				database.reservePages(ex.start, ex.length);
			}
			inlineData = null;

		} else { // small file 

			// The one byte subtracted is the zero marker written in place of an extent list for
			// small files.
			inlineData = buf.readBytes(blockSize - this.headerSize - 1);
		}
	
		position = 0;
	}
	
	/**
	 * Creates new file object.
	 */
	StreamFile(Database c, int id, String name) throws IOException
	{
		this.container = c;
		this.database = this.container.database;
		this.id = id;
		this.flags = 0;
		this.name = name;

		// Initial timestamp derives from the id, e.g. id 3 gives 3 << 40.
		this.timestamp = (long)id << 40;
		size = 0;

		headerSize = 9 // id, block size and flags
			+ ByteBuffer.sizeOf(this.name) // name
			+ 8 // timestamp
			+ 4; // size
		int blockSize = BLOCK_SIZE;

		// Room is kept for the header plus two 5-byte values; if that exceeds the 256-byte block
		// the descriptor block is enlarged and rounded up.
		if (headerSize + 5 * 2 > BLOCK_SIZE) {
			// descriptor doesn't fit into a single block, so enlarge it
			blockSize = headerSize + 5 * 2;
			// align to 8
			blockSize = blockSize + (8-1 - ((blockSize + 7)) % 8);
		} 
		
		inlineData = new byte[blockSize - headerSize - 1];
		pageTable = new PageExtents();

		this.position = 0;
	}
    
    public final Database2 getDatabase()
    {
	return database;
    }

    final byte[] toBytes()
    {
	ByteBuffer buf = new ByteBuffer(BLOCK_SIZE);
	// 1. header and page table
	buf.writeInt(id);
	// Placeholder for the block size, filled in at offset 4 once the full length is known.
	buf.skip(4);
	buf.writeUnsignedByte(flags);
	buf.writeString(name);
	buf.writeLong(timestamp);
	buf.writeInt(size);

	if (inlineData == null)
	    PageExtents.writeExtents(buf, pageTable.head);
	else {
	  // small file: a zero byte followed by the inline data
	    buf.writeUnsignedByte(0);
	    buf.writeBytes(inlineData);
	}
	int realSize;
	int fullSize = realSize = buf.position;
	// Oversized descriptors are rounded up to a multiple of 8; anything that fits is padded to
	// exactly BLOCK_SIZE, leaving the unused tail zero.
	if (realSize > BLOCK_SIZE) {
	    fullSize = realSize + (7 - (realSize + 7) % 8);
	}
	else
	    fullSize = BLOCK_SIZE;
	buf.setPosition(4);
	buf.writeInt(fullSize);

	byte[] data = new byte[fullSize];
	System.arraycopy(buf.data, 0, data, 0, realSize);
	return data;
    }
    
    final void flushMeta() throws IOException
    {
	int id = this.id;
	Database c = container;
	int i = 0, n = c.pageRefs.size();
	PageRef current = null;
	for(; i < n; i++)
	    {
		PageRef pr = (PageRef)c.pageRefs.elementAt(i);
		if(pr.page == id)
		    {
			current = pr;
			break;
		    }     
	    }
	if(current == null)
	    throw new DatabaseFormatException("Internal error. Meta id not found: "
					      +id);
	byte[] data = this.toBytes();
	int newSize = data.length;
	// A changed descriptor length requires a new reservation of the right size under the same page
	// id before writing.
	if(current.size != newSize)
	    {
		int pid = current.page;
		c.removePage(pid);
		current = c.reservePage(pid, newSize);
	    }
	
	c.buffer.writeInt(current.id);
	c.buffer.writeBytes(data, 0, newSize);
	c.database.writePage(0, c.buffer.getPosition(), 0, 12, 52);
	
    }
    
    final int getFlags()
    {
	return flags;
    }
    
    final void setFlags(int flags)
    {
	this.flags = flags;
    }
    
    final int getPosition()
    {
	return this.position;
    }
    
    final String getName()
    {
	return name;
    }
    
    final int getId()
    {
	return this.id;
    }
    
    final int getSize()
    {
	return size;
    }
    
    /**
     * Sets new read/write position.
     * @throws IOException
     */
    final void setPosition(int newPosition) throws IOException
    {
	if(newPosition == this.position)
	    return; //just do nothing

	this.position = newPosition;
    }
    
    final void setTimestamp(long timestamp)
    {
	this.timestamp = timestamp;
    }

    final long getTimestamp()
    {
	return this.timestamp;
    }
    
    final void release() throws IOException
    {
	Database c = container;
	int id = this.id;
	c.removePage(id);
	c.streams.removeElement(this);
	c.database.writePage(0, c.buffer.getPosition(), 0, 12, 52);

    }
    
    final void clear() throws IOException
    {
      int newPosition = 0;
      Database2 db = database;
      for (PageExtents.Extent ex = pageTable.head; ex != null; ex = ex.next) {
	db.freePages(ex.start, ex.length);
      }
      size = 0;
      int blockSize = BLOCK_SIZE;
      // Same block size rule as the constructor, so inline capacity after clearing matches a newly
      // created file.
      if (headerSize + 5 * 2 > BLOCK_SIZE) { // see explaining in StreamFile constructor
	blockSize = headerSize + 5 * 2;
	// align to 8
	blockSize = blockSize + (8-1 - ((blockSize + 7)) % 8);
      } 
      inlineData = new byte[blockSize - headerSize - 1];
      pageTable = new PageExtents();
      position = newPosition;
      // The descriptor is written at once so the freed pages and zero size are persisted together.
      flushMeta();
    }

    /**
     * Grows file to the given size, moving inline data to pages when it no longer fits.
     * Shrinking is not supported.
     * @throws IOException
     */

    private void resize(int newSize) throws IOException
    {
      if(size == newSize) return;

      if(size > newSize){
	throw new RuntimeException("Can't shrink file");
      }

      if(inlineData != null){ // resize cached
	// Inline data moves to pages once the new size reaches the inline capacity; pages of 8192
	// bytes are rounded up, e.g. 8193 bytes needs 2 pages.
	if(newSize >= inlineData.length) {
	  int oldSize = size;

	  int newPageTableSize = newSize / 8192 + (newSize % 8192 == 0 ? 0: 1); 
					
	  // add pages to make page table
	  growPages(newPageTableSize);

	  // write cached data to file
	  int oldPosition = position;
	  position = 0;
	  writePages(inlineData, 0, oldSize);
	  position = oldPosition;
	  // Cleared only after copying, since writePages checks pageTable and this switches all later
	  // I/O to pages.
	  inlineData = null;
	}
      } else {
	// Despite the names, this is the page count for the new size and the next is for the old size;
	// only the difference is allocated.
	int currentPageTableSize = newSize / 8192 + (newSize % 8192 == 0 ? 0: 1);
	int newPageTableSize = size / 8192 + (size % 8192 == 0 ? 0: 1);

	if (currentPageTableSize > newPageTableSize)
	  growPages(currentPageTableSize - newPageTableSize); // add pages to make page table
      }
      size = newSize;
    }

    private void growPages(int addPageCount){
  	/* reserve new pages */	
	int db_pageId = database.allocatePages(addPageCount);
				
	/* add new page extents to page table */	
	pageTable.addExtent(addPageCount, db_pageId);

    }

     /**
     * Reads from current position while end of file is not reached.
     * Raise exception if end of file has been reached and unable to read requested amount of data.
     * @throws IOException
     */
    final void read(byte[] buffer,int offset, int length) throws IOException
    {
	
        if(length > size - position) throw new EOFException("Need: " + length + 
				", available: " + (size - position));
        // Reached only when length is zero on an empty file; a zero-length read of an empty file
        // still throws.
        if(size == 0) throw new EOFException();

	// read from buffered data
	if(inlineData != null) {
	    readCached(buffer, offset, length);
	    return;
	}
 
	// read from page table
	readPages(buffer, offset, length);                        

    }                

      /**
       * Read from cached data.
       */
    private void readCached(byte[] buffer,int offset, int length) throws EOFException
    {
	System.arraycopy(inlineData, position, buffer, offset, length);
	position += length;
    }
    
    /**
     * Read data from pages in page table.
     * @throws IOException
     */
    private void readPages(byte[] buffer,int offset, int length) throws IOException
    {
      int left = length;

      while(left > 0) {

	// Each pass copies at most to the end of one 8192-byte page, e.g. position 8190 with 10 bytes
	// left copies 2 then 8.
	int relativePageId = position / 8192;
	int pageOffset = position % 8192;
	  
	int db_pageId = pageTable.pageToBlock(relativePageId); // translate page number to area relative to database
						
	byte[] page = database.readPage(db_pageId);

	int copy = Math.min(8192 - pageOffset, left);
	// The destination offset advances by the bytes already copied, length minus left.
	System.arraycopy(page, pageOffset, buffer, offset + (length - left), copy);

	left -= copy;
	position += copy;
      }
				
    }
    
    /**
     * Writes the remaining bytes of the buffer from current position. Appends to EOF if needed.
     * @throws IOException
     */        
    final void writeBuffer(ByteBuffer buffer) throws IOException
   {    
      write( buffer.data, buffer.position, buffer.limit - buffer.position);
   }
        
    /**
     * Writes length bytes from buffer starting from given offset. Appends to EOF if needed.
     * @throws IOException
     */
    final void write(byte[] buffer, int offset, int length) throws IOException
    {
      //
      // Check if we need to extend file
      //

      if(position + length > size) {
	resize(position + length);
      }
      
      // Use inline data
      if(inlineData != null){
	writeCached(buffer, offset, length);	
	return;
      }

      // if data is stored in page table
      writePages(buffer, offset, length);
	
     
    }
        
    /**
     * Writes data to the inline data and stores the descriptor.
     * Resize is performed before calling this function.
     * @throws IOException
     */
    private void writeCached(byte[] buffer, int offset, int length) throws IOException
    {
      System.arraycopy(buffer, offset, inlineData, position, length);
      position += length;
      // Inline data lives in the descriptor, so every inline write rewrites the descriptor block.
      flushMeta();
    }
    
    /**
     * Writes data to pages in page table.
     */
    private void writePages(byte[] buffer, int offset, int length) throws IOException
    {
      int left = length;

      while(left > 0) {

	int relativePageId = position / 8192;
	int pageOffset = position % 8192;
	  
	int db_pageId = pageTable.pageToBlock(relativePageId); // translate page number to area relative to database
	int copy = Math.min(8192 - pageOffset, left);
	database.writePage(db_pageId, buffer, offset + (length - left), pageOffset, copy);

	left -= copy;
	position += copy;
      }                
    }
    
    
    
    /**
     * Reads byte from current position.
     * @return value from 0 to 255.
     * @throws IOException if end of file is reached
     */
    final int readByte() throws IOException
    {
	byte[] b = new byte[1];
	
	read(b, 0, 1); 
	
	int result = b[0] & 0xFF;
	
	return result;
    }
    
    /**
     * Reads integer from current position.
     * @throws IOException
     */
    final int readInt() throws IOException
    {
	byte[] b = new byte[4];
	this.read(b, 0, 4);
	int result = 
	    (b[0] & 0xFF) << 24 |
	    (b[1] & 0xFF) << 16 |
	    (b[2] & 0xFF) << 8 |
	    (b[3] & 0xFF);
	
	return result;
    }
    
    /**
     * Reads string with precedent length from current position
     * @throws IOException
     */
    public final String readString() throws IOException
    {
	int length = this.readByte();
	
        if (length >= 128) { 
          // A first byte of 128 or more marks a 4-byte length whose top bit is the flag; clearing
          // it gives the 31-bit length, matching writeString.
          length = ((length ^ 0x80) << 24) | (readByte() << 16) | (readByte() << 8) | (readByte());
        }
	
	byte[] data = new byte[length];
	
	this.read(data, 0, length);
        String s = ByteBuffer.fromBytes(data);
	return s;	
    }
    
    /**
     * Writes integer to current position.
     * @throws IOException
     */
    final void writeInt(int value) throws IOException
    {
	byte[] b = new byte[4];
	b[0] = (byte) ( value >>> 0x18);
	b[1] = (byte) (( value >>> 0x10 ) & 0xFF);
	b[2] = (byte) (( value >>> 0x8 ) & 0xFF);
	b[3] = (byte) (( value ) & 0xFF);
	
	this.write(b, 0, b.length);
    }
    
    /**
     * Writes byte to current position.
     * @throws IOException
     */
    private void writeByte(int value) throws IOException
    {
	byte[] b = new byte[1];
	b[0] = (byte)(value);
	this.write(b, 0, b.length);
    }
    
    /**
     * Writes string to current position.
     * @throws IOException
     */
    public final void writeString(String value) throws IOException
    {
        byte[] b = ByteBuffer.toBytes(value);
	int size = b.length;
	
        // Lengths below 128 take one byte; larger ones set the top bit of a 4-byte int so
        // readString can tell them apart.
        if (size < 128)
            writeByte(size);
	else
            writeInt(size | 0x80000000);
	write(b, 0, b.length);
    }

    private static final int BLOCK_SIZE = 0x100; // block must be minimal size

    public static List typedList(List list, Class elem) { 
	return new TypedList(list, ClassComparators.comparatorOf(elem));
    }
    
  protected StreamFile(){}
  private static int initialCount=10;
  static void init(){}
}
