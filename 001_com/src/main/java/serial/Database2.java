/*
 * Manages one file of fixed-size pages through a RandomAccessFile, with a PageAllocator tracking
 * which page numbers are in use. Call create or open before reading or writing, because both set
 * the file handle and the allocator. Pages handed out by allocatePages are remembered as pending
 * until their first write. That first write stores the whole page, zero-filled around the given
 * bytes. Later writes store only the given range. Reads go through a single page buffer keyed by
 * currentPage. The counters track reads, cache misses, writes and partial writes.
 */
package serial;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.Vector;

public class Database2
{
	RandomAccessFile file;
	String path;
	PageAllocator allocator;
	/**
	 * 0x2000 is 8192 bytes; open rejects any file whose length is not a whole number of these
	 * pages.
	 */
	final private static int pageSize=0x2000;
	/**
	 * A value of -1 means the buffer holds no page, so the next read always loads from disk.
	 */
	int currentPage = -1;
  private byte[] pageBuffer = new byte[pageSize];
   /**
    * Holds Integer page numbers that have been allocated but not yet written.
    */
   private Vector pendingPages = new Vector();
		
	
	/* statistics */
	private int readCount = 0;
	private int cacheMissCount = 0;
	private int partialWriteCount = 0;
	private int writeCount = 0;
	
	Database2(String path)
	{
		this.path = path;
	}
	
	final void create() throws CountersException
	{
		if(file != null)
			throw new CountersException("Can't create database. It's opened.");
		try
		{		
			File ppath = new File(path);
			
			if(ppath.exists())
				throw new CountersException("Database file '"+path+"' already exists.");
			
			file = new RandomAccessFile(ppath, "rw");
			// A new file has no pages, so the allocator starts with -1 as its last page.
			allocator = new PageAllocator(-1);
		}
		catch(CountersException ex)
		{
			throw ex;
		}
		catch(Exception e)
		{
			throw new CountersException("Can't create database file.", e);
		}
	}
	
	final void open() throws CountersException
	{
		if(file != null)
			throw new CountersException("Database already opened.");
		
		File ppath = new File(path);
		
		if (!ppath.exists())
			throw new CountersException("Database file not exists.");
		
		try
		{
			file = new RandomAccessFile(path, "rw");			
			// For example, a 24576-byte file holds 3 pages, so the allocator below gets last page
			// 2; an empty file is also rejected.
			if(file.length() % pageSize != 0 || file.length() == 0)
				throw new CountersException("Incorrect database file size: " + file.length());
			
			allocator = new PageAllocator( (int)(file.length() / (long)pageSize) - 1);
		}
		catch(Exception e)
		{
			// Clears the half-opened handle so a later open or create is not refused as already
			// opened.
			close();
			throw new CountersException("Can't open database file.", e);
		}
	}
	
	final boolean exists2()
	{
		return new File(path).exists();
	}
	
	final void close()
	{
		if(file == null)
			return;
		
		try
		{
			file.close();
		}
		catch(Exception e)
		{
			//do nothing
		}
		finally
		{
			// Resetting both in finally means a reopened file never trusts a buffer loaded from
			// the old handle.
			file = null;
			currentPage = -1;
		}
	}
	
	final void delete2() throws CountersException
	{
		if(file != null)
			throw new CountersException("Can't remove opened database file.");
		
		File ppath = new File(path);
		
		if(!ppath.delete())
			throw new CountersException("Can't remove database file: "+path);
	}
	
	/**
	 * Allocates single or multiple pages.
	 * @param numPages
	 * @return First allocated page number.
	 */
	final int allocatePages(int numPages)
	{
	    int p = allocator.allocatePages(numPages);
	    // Each new page is marked pending, so writePage knows to write it in full the first time.
	    for (int i=p, end = p + numPages; i < end; i++) {
		pendingPages.addElement(new Integer(i));
	    }
	    return p;
	}
	
	final void reservePages(int firstPage, int numPages)
	{
		allocator.allocateRegion(firstPage, numPages);
	}
	
	final void freePages(int firstPage, int numPages)
	{
	    allocator.freeRegion(firstPage, numPages);
	    // Dropping freed pages from the pending list keeps them from being treated as unwritten;
	    // allocatePages adds them again if they are reused.
	    for (int i = firstPage, end = firstPage + numPages; i < end; i++) {
		removePending(i);
	    }
	}
	
	final byte[] readPage(int pageId) throws IOException 
	{
		// Page numbers above the allocator's last page are rejected before any disk access.
		if(pageId > allocator.getLastAllocatedPage())
			throw new RuntimeException("try read not allocated page: " + pageId);
		
		// A hit returns the buffer as is; a miss reloads it. Either way, callers get the shared
		// array, whose contents change on the next miss.
		if (currentPage != pageId) {
		
		  readCount++;
		  cacheMissCount++;
		  loadPage(pageId);
		} else {
		  readCount++;
		}
		return this.pageBuffer;		
	}

  private void loadPage(int pageId) throws IOException 
  {
    // The long cast keeps the byte offset from overflowing int once page numbers exceed 262143.
    file.seek(pageId * (long) pageSize);
    file.readFully(this.pageBuffer, 0, pageSize);
    currentPage = pageId;
  }
	
	final public void writePage(int pageId, byte[] buf, int buf_offs, int pageOffs, int length) throws IOException 
	{
		if(pageId > allocator.getLastAllocatedPage())
			throw new RuntimeException("try write not allocated page: " + pageId);
		
	  // On the first write, a fresh zeroed page is built and becomes the cached page. The whole
	  // 8192 bytes are written, so the file grows to cover the page and its unwritten bytes read
	  // back as zero.
	  if (removePending(pageId)) {
	    pageBuffer = new byte[pageSize];
	    currentPage = pageId;
	    System.arraycopy(buf, buf_offs, pageBuffer, pageOffs, length);
	    file.seek(pageId*(long)pageSize);
	    file.write(pageBuffer, 0, pageSize);
	    writeCount++;
	  } else {
	    // A partial write to the cached page also patches the buffer, so later readPage hits stay
	    // consistent with the disk.
	    if (pageId == currentPage) {
	      System.arraycopy(buf, buf_offs, pageBuffer, pageOffs, length);
	    }
	    file.seek(pageId*(long)pageSize + pageOffs);
	    file.write(buf, buf_offs, length);
	    writeCount++;
	    partialWriteCount++;
	  }

	}

  /**
   * This is a linear scan that removes only the first match and reports whether the page was
   * pending.
   */
  private boolean removePending(int pageId)
  {
    int size = pendingPages.size();
    for (int i = 0; i < size; i++) {
        if (((java.lang.Integer) pendingPages.elementAt(i)).intValue() == pageId) {
            pendingPages.removeElementAt(i);
            return true;
        }
    }
    return false;
  }

  final void resetStats()
  {
    writeCount = 0;
    partialWriteCount = 0;
    cacheMissCount = 0;
    readCount = 0;
  }

  static void init(){}

  /**
   * Wraps the map in a TypedMap using ClassComparators comparators for the key and value classes.
   */
  public static Map typedMap(Map map, Class key, Class value) { 
	return new TypedMap(map, 
			    ClassComparators.comparatorOf(key),
			    ClassComparators.comparatorOf(value));
  }
  protected Database2(){}
}
