package serial;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class Database   {
  /**
   * Offset of the meta header within page 0: it follows the magic number and the format version,
   * which take 4 bytes each, and the 4-byte header length that create writes.
   */
  private static int headerPos = (8 + 4); // main header position in storage
  /**
   * Number of bytes of page 0, starting at headerPos, that createRecord, updateRecord and
   * removeRecord rewrite from journal.getMetaBytes().
   */
  private static int headerLen = (8 + 4 + (8 + 24 + 8) ); // main header len
  private static final int FREE_ID            = -1;	  // free meta id
  private static final int COUNTER_ID         =  0;	  // counters meta id
  private static final int MAGIC_NUMBER       = 0x4a534d43;    // file magic number
  private static final int FORMAT_VERSION     = 0x05e0;        // format version number
  private Database()
  {
  }
  /**
   * Leaves the record and meta lists empty and the storage unopened, so open or create must run
   * before any record call.
   */
  Database(Database2 storage)
  {
    records = new Vector();
    metas   = new Vector();
    this.storage = storage;
  }
  static String getVersion()
  {
    return "1.1";
  }
  final Database2 getStorage()
  {
    return storage;
  }
  /**
   * Rebuilds records, counters and the metas table by walking the journal. Every failure,
   * including the format checks, reaches the caller wrapped in one CountersException.
   */
  final void open()    throws CountersException 
  {
    try {
        Database2 storage = this.storage;
        if ( storage.file != null )
        throw new CountersException( "Database already opened." );
        File file = new File( storage.path ); 
        if ( file.exists() == false )
        throw new CountersException( "Database file not exists." );
        try
        {
            storage.file = new RandomAccessFile( storage.path, "rw" );
            // The file must be a nonzero whole number of 8192-byte pages. For example, 24576 bytes
            // gives 3 pages, and the allocator receives 2 because page 0 holds the header.
            if ( 
                (int)(storage.file.length() % 8192) != 0 ||
                (storage.file.length()  == 0)
            )throw new CountersException( "Incorrect database file size: " + storage.file.length() );
            storage.allocator = new PageAllocator( (int)(storage.file.length() / 8192L) - 1 );
        } catch ( Exception e )
        {
            storage.close();
            throw new CountersException( "Can't open database file.", (Exception)e );
        }
        byte data[] = storage.readPage( 0 );
        ByteBuffer buffer = new ByteBuffer(data, 0, 8192);
        int magic = buffer.readInt();
        int version = buffer.readInt();
        if ( magic != MAGIC_NUMBER )
        throw new DatabaseFormatException( "Database format error M0001" );
        if ( version != FORMAT_VERSION )
        throw new DatabaseFormatException( "Database format error V0001" );
	// Skips the header length word that create writes after the version.
	buffer.skip(4);
        buffer.setRange(headerPos, headerLen);
	journal = new MetaContainer(storage, buffer);
	journal.setPosition(0);
        int offset = 0;
        byte metaHeader[] = new byte[8];
        ByteBuffer headerBuffer = new ByteBuffer(metaHeader, 0, metaHeader.length);
        // Entries lie back to back, each with an 8-byte id/size header. For example, sizes 40 and
        // 60 in a 100-byte journal give offsets 0 and 40, and the loop stops at 100.
        while( offset < journal.size )
        { 
          journal.read( metaHeader,   0, metaHeader.length );
          headerBuffer.position =  0;
          headerBuffer.limit = headerBuffer.data.length;
          int metaId = headerBuffer.readInt();
          int metaSize = headerBuffer.readInt();
          // A size below 8 could not hold its own header, and a size past the remaining bytes
          // would overrun the journal. Either case means corruption.
          if ( metaSize < metaHeader.length || metaSize > journal.size - offset )
          throw new DatabaseFormatException( "Database format error E0003" );
          ByteBuffer metaBuffer = new ByteBuffer( metaSize );
          journal.read( metaBuffer.data,   0, metaBuffer.data.length - metaHeader.length );
          if ( metaId == COUNTER_ID )
          {
            if ( counters != null )
            throw new DatabaseFormatException( "Database format error E0001" );
            // Only one counters entry may exist. It is kept apart from records.
            counters = new StreamFile( this, metaId, metaSize, metaBuffer );
          }
          else if ( metaId != FREE_ID )  
          {
            records.addElement( new StreamFile( this, metaId, metaSize, metaBuffer ) );
          }  
          // Free entries are still added to metas so that allocateMeta can reuse their space.
          metas.addElement( new PageRef( metaId, offset, metaSize ) ); 
          offset += metaSize;
        }
        if ( counters == null )
        throw new DatabaseFormatException( "Database format error E0002" );
    } catch ( Exception e1)
    {throw new CountersException( "Can't open database file.", (Exception)e1 );
    }
  }
  /**
   * Writes a fresh page 0 (magic, version, header length, journal meta bytes) and then the
   * counters entry. It refuses to overwrite an existing file.
   */
  final void create() throws CountersException 
  {
    try {
        Database2 storage = this.storage;
        if ( storage.file != null )
	throw new CountersException( "Can't create database. It's opened." );
        try {
            File file = new File( storage.path );
            if ( file.exists() == true )
	    throw new CountersException( "Database file '" + storage.path + "' already exists." );
            storage.file = new RandomAccessFile( file, "rw" );
            // -1 matches open's formula for a file with no pages yet; allocatePages(1) then
            // reserves the header page.
            storage.allocator = new PageAllocator( -1 );
        }
        catch ( CountersException e1 )
        {throw e1;}
        catch ( Exception e2 )
        {throw new CountersException( "Can't create database file.", e2 );}
        storage.allocatePages( 1 );
        journal = new MetaContainer( storage );
	ByteBuffer buffer = new ByteBuffer(headerPos+headerLen);
	buffer.writeInt(MAGIC_NUMBER);
	buffer.writeInt(FORMAT_VERSION);
	buffer.writeInt(headerLen);
	buffer.writeBytes(journal.getMetaBytes());
	Database2 storage2 = this.storage;
	storage2.writePage(0, buffer.data, 0, 0, headerLen+headerPos);
        // flag false keeps counters out of records, as open does.
        counters = createRecord(COUNTER_ID, "#counters", false );
    } catch ( Exception e)
    {
        throw new CountersException( "Can't create database file." , e );
    }
  }
  /**
   * Errors on close are swallowed. The finally block still clears the handle and page cache, so
   * open or create can run again.
   */
  final void close()
  {
      Database2 storage = this.storage;
      if ( storage.file == null )
      return;
      try
      {
          storage.file.close();
      } catch ( Exception e ) {}
      finally {
          storage.file        = null;
          storage.currentPage = -1;
      }
  }
  /**
   * Copies the id counter first, so ids allocated later in the target do not clash. Each record is
   * recreated there through createRecord with its id and name.
   */
  final void copyTo(Database database) throws IOException
  {
    MetaContainer meta = database.journal;
    meta.version = this.journal.version;
    int j = records.size();
    for ( int i = 0; i < j; i++ )
    {
        StreamFile sourceStream = (StreamFile) records.elementAt(i);
        database.createRecord(sourceStream.id, sourceStream.name, true );
    }
  }
  final StreamFile getCounters()
  {
    return counters;
  }
  final Vector     getRecords() throws CountersException
  {
      // Vector.clone is shallow. Callers may change the returned list without affecting records,
      // but they share the StreamFile objects.
      return (Vector)records.clone();
  }
  final StreamFile addRecord(String  name ) throws CountersException
  {
      try {
      // Ids come from bumping journal.version. Entry 0 is counters and -1 marks free space.
      int id = journal.version + 1;
      journal.version = id;
      return createRecord(id, name, true );
      } catch ( IOException e )
      {
          throw new CountersException("", e );
      }
  }
  /**
   * Serializes the new stream, places it with allocateMeta, writes it at that offset and then
   * rewrites the header region of page 0. flag decides whether it is also listed in records.
   */
  StreamFile  createRecord(int id, String name, boolean flag ) throws IOException
  {
      StreamFile stream = new StreamFile(this, id, name );
      byte data[] = stream.toBytes();
      int  size = data.length;
      PageRef pageRef = allocateMeta(id, size );
      journal.setPosition(pageRef.offset );
      journal.write(data, 0, size );
      this.storage.writePage(0, journal.getMetaBytes(), 0, headerPos, headerLen );
      if (flag )
      records.addElement(stream);
      return stream;
  }
  /**
   * Rewrites the entry in place when the serialized size is unchanged. Otherwise it goes through
   * reallocMeta and may move to another offset.
   */
  final void updateRecord(StreamFile stream ) throws IOException
  {
      int id = stream.id;
      for( int i = 0, j = metas.size(); i < j; i++ )
      {
          PageRef pageRef = (PageRef) metas.elementAt(i);
          if ( pageRef.id != id )
          continue;
          byte data[] = ((StreamFile)stream).toBytes();
          int size = data.length;
          if (pageRef.size != size)
          {
              pageRef = reallocMeta(pageRef.id, size);
          }  
          journal.setPosition( pageRef.offset );
          journal.write(data, 0, size);
	  this.storage.writePage(0, journal.getMetaBytes(), 0, headerPos, headerLen );
	return;
      }
      throw new DatabaseFormatException( "Internal error. Meta id not found: " + id );
  }
  /**
   * Only the meta slot is released here. Other storage tied to the stream is not touched by this
   * method.
   */
  final void removeRecord(StreamFile stream ) throws IOException
  {
     freeMeta( stream.id );
     records.removeElement(stream);
     this.storage.writePage(0, journal.getMetaBytes(), 0, headerPos, headerLen );
  }
  /**
   * First fit over metas in offset order. An exact-size free slot is reused whole, and a larger
   * one is split. When nothing fits, the entry goes at the end of the journal.
   */
  PageRef allocateMeta(int id, int size) throws IOException
  {
    // The smallest valid entry is its own id and size header.
    int dataMinimumSize = 4 + 4;
    if ( size < dataMinimumSize )
    throw new DatabaseFormatException( "Internal error. Invalid meta size: " + size );
    for( int i = 0, j = metas.size(); i < j; i++ )
    {
      PageRef pageRef = (PageRef) metas.elementAt(i);
      if ( pageRef.id != -1 )
      continue;
      if (pageRef.size == size)
      {
        pageRef.id = id;
        return pageRef;
      }
      // Splitting needs at least 8 bytes left over for the free header. For example, a 100-byte
      // slot can take 30 (leaving a 70-byte free slot at offset+30) but not 95, since 5 bytes
      // could not hold a header.
      if (pageRef.size < size + dataMinimumSize )
      continue;
      PageRef pageRef2 = new PageRef(FREE_ID, pageRef.offset + size, pageRef.size - size);
      metas.insertElementAt( pageRef2, i + 1 );
      journal.setPosition( pageRef2.offset );
      journal.writeInt(FREE_ID);
      journal.writeInt(pageRef2.size);
      // Zero-fills the remainder's body, so open reads a well-formed free entry there.
      byte fake[] = new byte[ (pageRef2.size - 4 - 4) ];
      journal.write(fake, 0, fake.length);
      pageRef.id   = id;
      pageRef.size = size;
      return pageRef;
    }
    PageRef pageRef1 = new PageRef(id, journal.size, size);
    metas.addElement(pageRef1);
    return pageRef1;
  }
  /**
   * Linear scan returning the first entry with this id. It throws when none matches.
   */
  private PageRef findMeta(int id )
  {
    for( int i = 0, j = metas.size(); i < j; i++ )
    {
      var pageRef = (PageRef) metas.elementAt(i);
      if ( pageRef.id == id )
      return pageRef;
    }
    throw new DatabaseFormatException( "Internal error. Meta id not found: " + id );
  }
  /**
   * Freeing first lets the released slot, merged with free neighbours, satisfy the new size when
   * it is large enough.
   */
  private PageRef reallocMeta(int id, int size )
    throws IOException
  {
    freeMeta(id);
    return allocateMeta(id, size);
  }
  void freeMeta(int id ) throws IOException
  {
    for( int i = 0, j = metas.size(); i < j; i++ )
    {
      PageRef pageRef = (PageRef) metas.elementAt(i);
      if ( pageRef.id != id )
      continue;
      PageRef pageRef2;
      if ( i != 0 )
      {
        PageRef pageRef3 = (PageRef) metas.elementAt(i - 1);
        if ( pageRef3.id == FREE_ID )
        {
          pageRef3.size += pageRef.size;
          pageRef        = pageRef3;
          metas.removeElementAt(i);
          // Keeps i pointing at the merged entry, and j keeps the list length, after the removal.
          i--;
          j--;
        }
      }
      if ( i != j - 1 )
      {
        pageRef2 = (PageRef) metas.elementAt(i + 1);
        if ( pageRef2.id == FREE_ID )
        {
	  pageRef.size += pageRef2.size;
          metas.removeElementAt(i+1);
        }
      }
      pageRef.id = FREE_ID;
      // Writes the header at the merged entry's offset, so a later open reads it as one free
      // block.
      journal.setPosition( pageRef.offset );
      journal.writeInt(FREE_ID);
      journal.writeInt(pageRef.size);
      return;
    }

    throw new DatabaseFormatException( "Internal error. Meta id not found: " + id );
  }
  Database2    storage;
  /**
   * Holds the serialized entries whose layout metas mirrors.
   */
  MetaContainer journal;
  StreamFile counters;
  Vector records;
  /**
   * PageRef entries in journal offset order. They cover the journal contiguously, as open builds
   * them.
   */
  Vector metas;
  /**
   * Locates one journal entry. offset is its byte position in the journal, size includes its
   * 8-byte header, and id is FREE_ID when the space is free.
   */
  static final class PageRef
  {
      public  int id;
      public  int offset;
      public  int size;
  
      PageRef() {
      }
  
      PageRef(int id, int offset, int size) {
          this.id     = id;
          this.offset = offset;
          this.size   = size;
      }
  }
    /**
     * Returns a shallow copy of the array, or null for null. Anything thrown is passed on
     * unchanged through rethrow.
     */
    public static Predicate[] copyPredicates(final Predicate[] preds) {
        try {
            if (preds == null) {
                return null;
            }
            return preds.clone();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /**
     * Throws on a null array or on the first null element, naming its index.
     */
    public static void validatePredicates(final Predicate[] predicates) {
        if (predicates == null) {
            throw new IllegalArgumentException("The predicate array must not be null");
        }
        for (int i = 0; i < predicates.length; i++) {
            if (predicates[i] == null) {
                throw new IllegalArgumentException("The predicate array must not contain a null predicate, index " + i + " was null");
            }
        }
    }
    /**
     * Copies in iteration order. A non-Predicate element fails the cast with ClassCastException,
     * and a null element fails with its index.
     */
    public static Predicate[] toPredicates(final Collection predicates) {
        if (predicates == null) {
            throw new IllegalArgumentException("The predicate collection must not be null");
        }
        final Predicate[] preds = new Predicate[predicates.size()];
        int i = 0;
        for (final Iterator it = predicates.iterator(); it.hasNext(); ++i) {
            preds[i] = (Predicate) it.next();
            if (preds[i] == null) {
                throw new IllegalArgumentException("The predicate collection must not contain a null predicate, index " + i + " was null");
            }
        }
        return preds;
    }
    public static Closure[] copyClosures(final Closure[] closures) {
        try{
            if (closures == null) {
                return null;
            }
            return closures.clone();
        } catch (Throwable t){
            throw rethrow(t);
        }
    }
    public static void validateClosures(final Closure[] closures) {
        if (closures == null) {
            throw new IllegalArgumentException("The closure array must not be null");
        }
        for (int i = 0; i < closures.length; i++) {
            if (closures[i] == null) {
                throw new IllegalArgumentException("The closure array must not contain a null closure, index " + i + " was null");
            }
        }
    }
    public static Transformer[] copyTransformers(final Transformer[] transformers) {
        try {
            if (transformers == null) {
                return null;
            }
            return transformers.clone();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    public static void validateTransformers(final Transformer[] transformers) {
        if (transformers == null) {
            throw new IllegalArgumentException("The transformer array must not be null");
        }
        for (int i = 0; i < transformers.length; i++) {
            if (transformers[i] == null) {
                throw new IllegalArgumentException("The transformer array must not contain a null transformer, index " + i + " was null");
            }
        }
    }
    
    /**
     * Through generic erasure the cast to T is unchecked, so any Throwable, checked ones included,
     * is thrown without being declared. The RuntimeException return type lets callers write "throw
     * rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
}
