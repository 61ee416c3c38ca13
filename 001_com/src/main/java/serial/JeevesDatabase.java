/*
 * Database front end that keeps a set of schemas, one per stored class, and a table of named
 * counters on top of a single page file. create or open must succeed before the other operations,
 * which call checkOpen; close rolls schemas back and releases the file. The schemas table holds
 * each schema twice, under its type name and under its numeric id, so that lookups by class name
 * and by object id both work. Object ids carry the schema id in their bits from 40 up. Most public
 * methods are synchronized on the instance.
 */
package serial;

import com.jeeves.DatabaseAdmin;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class JeevesDatabase implements DatabaseAdmin 
{
    public static boolean verbose=false;
    private boolean open=false;
    /**
     * Handle on the database file path; storage is built over it anew on each create or open.
     */
    private Database2 file;
    private String path;
    /**
     * Keys are String type names and Integer schema ids, both mapping to the same Schema; code
     * that walks the table filters by key type.
     */
    private Hashtable schemas=new Hashtable();
    private Counters counters;
    private Database storage;

    /**
     * Each call returns a new, unopened instance; being static synchronized, these lock the class
     * rather than the returned object.
     */
    public static synchronized CounterStore getDatabase(String  fileName) { return new JeevesDatabase(fileName); }
    public static synchronized DatabaseAdmin getDatabaseAdmin(String  pathName) { return new JeevesDatabase(pathName); }

    private JeevesDatabase(String pathName)
    {        
        file=new Database2(pathName);
        path=pathName;
    }
    private Schema findSchema(String typeName) {
        return (Schema)schemas.get(typeName);
    }
    public final void createSchema(Class type) throws CountersException
    {
        createSchema(type.getName());
    }
    /**
     * Takes the schema id from bits 40 and up of the object id, then looks it up under its Integer
     * key.
     */
    private Schema findSchemaById(Long oid) {
        return (Schema)schemas.get(new Integer((int)getSchemaId(oid)));
    }
    /**
     * Accepts only types whose registry descriptor is a ReflectObjectHandler with at least one
     * field; the new RecordStore gets its own stream named after the type and is registered under
     * both keys.
     */
    public final synchronized void createSchema(String typeName)  
                   throws CountersException
    {
        checkOpen();
        if ( schemas.containsKey(typeName) )
            throw new CountersException("Schema '"
                   + typeName+"' already exists.");
        TypeDescriptor tr=TypeRegistry.forName(typeName);   
        if ((!(tr instanceof ReflectObjectHandler))
            || ((ReflectObjectHandler)tr).fields.length==0)
        {
            throw new CountersException("Can't create schema for primitive, "
                    +"array or interface classes or class whith no accessible "
                    +"public fields");
        }
        StreamFile stream=storage.createStream(typeName);
        Schema schema=new RecordStore(stream);
        schemas.put(schema.getSchemaName(), schema);
        schemas.put(new Integer(schema.getSchemaId()), schema);        
    }
    
    public final synchronized void removeSchema(Class type)
            throws CountersException
    {
        removeSchema(type.getName());
    }
    
    public final synchronized void removeSchema(String typeName)
    throws CountersException
    {
        checkOpen();
        Schema schema=(Schema)schemas.get(typeName);
        // Both keys are removed so neither lookup path finds the schema afterwards; commit is then
        // called on the detached schema.
        schemas.remove(typeName);
        schemas.remove(new Integer(schema.getSchemaId()));
        schema.commit();
        
    }

    public final void createIndex(Class type, String fname) 
                   throws CountersException
    {
        createIndex(type.getName(), fname);
    }
    
    public final void createIndex(String typeName, String fname)
                      throws CountersException
    {
        checkOpen();
        Schema schema=(Schema)schemas.get(typeName);
        schema.open(fname);
    }  

    public final void createIndex(Class type,  String fieldName,  boolean unique)
                    throws CountersException
    {
        createIndex(type.getName(), fieldName, unique);
    }
    
    
    public final void createIndex(String typeName,  String fieldName,  boolean unique)
                    throws CountersException
    {
        checkOpen();
        Schema schema=(Schema)schemas.get(typeName);
        schema.openWithMode(fieldName, unique);
    }  

    /**
     * Called by open once the metadata is read: each stream listed by storage becomes a
     * RecordStore registered under its stream name and its stream id.
     */
    private void loadSchemas() throws CountersException
    {
        Vector v=storage.getStreams();
        int i=0, siz=v.size();
        while ( i < siz )
        {
            StreamFile strm=(StreamFile)v.elementAt(i);
            String name=strm.name;
            int id=strm.id;
            Schema schema=new RecordStore(strm);        
            schemas.put(name, schema);
            schemas.put(new Integer(id), schema);        
            i++;
        }
    }
    
    /**
     * schemas.elements() yields each schema once per key, so rollback is called twice for each
     * schema before the table is emptied.
     */
    private void closeSchemas()
    {
        Enumeration e = schemas.elements();
        while ( e.hasMoreElements() )
            ((Schema)e.nextElement()).rollback();
        schemas.clear();
    }
    public final synchronized Vector getSchemaNames()
                       throws CountersException
    {
        checkOpen();
        Vector v=new Vector();
        Enumeration e = schemas.keys();
        while ( e.hasMoreElements() )
        {
            Object t=e.nextElement();
            // Only String keys are kept, so each schema name appears once although the table holds
            // every schema twice.
            if ( t instanceof String )
                v.addElement(t);
        }            
        return v;
    }    
    /**
     * Unlike most methods here, this one neither synchronizes nor checks that the database is
     * open; it throws when no schema has the name.
     */
    public final int getSchemaId(String type) 
                     throws CountersException
    {        
        Schema schema;
        if ( (schema=findSchema(type))==null )
            throw new CountersException("Schema '"+type+"' not found");
        return schema.getSchemaId();
    }        

    // the schema id is kept in the upper bits of an object id
    public final int getSchemaId(Long objId)
    {
        // The unsigned shift keeps the top 24 bits: an id of 0x030000000012 gives schema id 3.
        return (int)(objId.longValue() >>> 40);
    }

    public final synchronized ObjectSet query(ObjectQuery q)
                           throws CountersException
    {
        checkOpen();
        Schema schema;
        if ( (schema=findSchema(q.classMeta.type.getName()))==null )
            throw new CountersException("Schema for class '"+
                q.classMeta.type.getName()+"' not found.");
        return schema.query(q);
    }

    public final synchronized Object load(Long objId)
                       throws CountersException
    {
        checkOpen();
        Schema schema;
        if ( (schema=findSchemaById(objId))==null )
            throw new CountersException("Wrong id. Schema not found.");
        return schema.loadObject(objId); 
    }

    public final synchronized Long store(Object v)
                       throws CountersException
    {
        checkOpen();
        Schema schema;
        // The lookup uses the object's runtime class name, so an instance of a subclass needs a
        // schema of its own.
        if ( (schema=findSchema(v.getClass().getName()))==null )
            throw new CountersException("Schema not found.");
        return schema.storeObject(v);
    }

    public final synchronized void update(Long id, Object v)
                      throws CountersException
    {
        checkOpen();
        Schema schema;
        if ( (schema=findSchemaById(id))==null )
            throw new CountersException("Wrong id. Schema not found.");
        schema.updateObject(id, v); 
    }

    public final synchronized void delete(Long id)
                      throws CountersException
    {
        checkOpen();
        Schema schema;
        if ( (schema=findSchemaById(id))==null )
            throw new CountersException("Wrong id. Schema not found.");
        schema.deleteObject(id);
    }

    public final synchronized void delete(ObjectQuery q)
                      throws CountersException
    {
        checkOpen();
        Schema schema;
        if ( (schema=findSchema(q.classMeta.type.getName()))==null )
            throw new CountersException("Wrong id. Schema not found.");
        schema.deleteByQuery(q);
    }
    
    public final synchronized void createCounter(String cntName, int start, int incr)
                       throws CountersException
    {
        checkOpen();
        if ( incr==0 )
            throw new CountersException("Increment value can't be 0.");
        try
        {
            // New records are appended at the current end of the counters stream; offset remembers
            // where the value int lands so resetCounter can rewrite it in place.
            counters.stream.seek(counters.stream.size);
            Counters.Counter c=counters.new Counter();
            c.offset=counters.stream.position;
            c.value=start;
            // The record layout is value, start, increment, name; removeCounter and copyTo write
            // the same order.
            counters.stream.writeInt(start);
            c.start=start;
            counters.stream.writeInt(start);
            c.increment=incr;
            counters.stream.writeInt(incr);
            c.name=cntName;
            counters.stream.writeString(cntName);
            counters.counters.put(cntName, c);
        }
        catch (IOException x)
        {
            // On failure the whole in-memory counter table is cleared, not just this entry.
            counters.counters.clear();
            throw new CountersException("Can't add new counter in base", x);
        }
    }

    public final synchronized int nextCounterValue(String cntName)
                       throws CountersException
    {
        checkOpen();
        return counters.increment(cntName);
    }
    
    public final synchronized void resetCounter(String cntName)
                       throws CountersException
    {
        checkOpen();
        Counters.Counter c=(Counters.Counter)counters.counters.get(cntName);
        if ( c==null )
            throw new CountersException("No such counter name: "+cntName);
        try
        {
            // Only the first int of the record, the current value, is overwritten with the start
            // value.
            c.value=c.start;
            counters.stream.seek(c.offset);
            counters.stream.writeInt(c.value);
        }
        catch (IOException x)
        {
            counters.counters.clear();
            throw new CountersException("Can't reset counter", x);
        }
    }

    public final synchronized void removeCounter(String cntName) 
                       throws CountersException
    {
        checkOpen();
        if ( !counters.counters.containsKey(cntName) )
            throw new CountersException("No such counter name: "+cntName);
        counters.counters.remove(cntName);
        try
        {
            // rewrite all remaining counters from the start of the stream
            counters.stream.truncate();
            Enumeration e = counters.counters.elements();
            while ( e.hasMoreElements() )
            {
                Counters.Counter c=(Counters.Counter)e.nextElement();
                // Offsets are recomputed because records move when the stream is rewritten, and
                // resetCounter seeks to them.
                c.offset=counters.stream.position;
                counters.stream.writeInt(c.value);
                counters.stream.writeInt(c.start);
                counters.stream.writeInt(c.increment);
                counters.stream.writeString(c.name);
            }
        }
        catch (IOException x)
        {
            counters.counters.clear();
            throw new CountersException("Can't remove counter", x);
        }
    }
    
    /**
     * Sets up a new file: page 0 is allocated for the header that open later checks, and the
     * counters stream is created with id 0, the id open expects for it.
     */
    public final synchronized void create()
            throws CountersException
    {
        if ( isOpen() )
            throw new CountersException("Database already exists.");
        storage=new Database(file);        
        try
        {
            storage.file.create();
            storage.file.allocate(1);
            storage.metaContainer=new MetaContainer(storage.file);
            // header page: magic number and format version come first
            DataBuffer header=new DataBuffer(64);
            header.writeInt(1246973251);
            header.writeInt(1504);
            // open skips this third int and then builds the metadata container from the header
            // bytes that follow.
            header.writeInt(52);
            header.write(storage.metaContainer.getDescriptor());
            storage.file.writePage(0, header.data, 0, 0, 64);
            storage.countersStream=storage.createStream(0, "#counters", false);
        }
        catch (Exception x)
        { throw new CountersException("Can't create database file.", x); }
        // Runs only when the try block succeeded, so a failed create leaves open false.
        counters=new Counters(storage.countersStream);
        open=true;        
    }

    public final synchronized void open()
                      throws CountersException
    {
        if ( isOpen() )
            throw new CountersException("Database already open.");        
        storage=new Database(file);      
        try
        {
            storage.file.open();
            byte[] page=storage.file.readPage(0);
            // Page 0 is read through an 8192-byte window, the same page size getInfo reports.
            DataBuffer header=new DataBuffer(page, 0, 8192);
            int magic=header.readInt();
            int version=header.readInt();
            // Format errors thrown here are caught below and rethrown wrapped in a
            // CountersException.
            if ( magic != 1246973251 )
                throw new DatabaseFormatException("Database format error M0001");
            if ( version != 1504 )
                throw new DatabaseFormatException("Database format error V0001");
            header.skip(4);
            // Skips the third header int; the metadata container is then built from the header's
            // window starting at byte 12.
            header.setWindow(12, 52);
            storage.metaContainer=new MetaContainer(storage.file, header);
            storage.metaContainer.seek(0);
            byte[] entry=new byte[8];
            DataBuffer entryBuf=new DataBuffer(entry, 0, 8);
            int len;
            // each entry: stream id and length, followed by the stream header
            for ( int pos=0; pos < storage.metaContainer.length; pos+=len )
            {
                storage.metaContainer.read(entry, 0, 8);
                // The 8-byte entry buffer is reused, so its position and limit are reset before
                // each pair of ints is read.
                entryBuf.position=0;
                entryBuf.limit=entryBuf.data.length;
                int id=entryBuf.readInt();
                len=entryBuf.readInt();
                DataBuffer body=new DataBuffer(len);
                // len counts the 8 prefix bytes too, so only len-8 bytes follow; with len 40, 32
                // bytes are read and pos advances by 40 to the next entry.
                storage.metaContainer.read(body.data, 0, body.data.length-8);
                // Id 0 is the counters stream and must appear exactly once; id -1 entries create
                // no stream but are still recorded in streamEntries like every other entry.
                if ( id==0 )
                {
                    if ( storage.countersStream != null )
                        throw new DatabaseFormatException("Database format error E0001");
                    storage.countersStream=new StreamFile(storage, id, len, body);
                }
                else
                    if ( id != -1 )
                        storage.streams.addElement(new StreamFile(storage, id, len, body));
                storage.streamEntries.addElement(new Database.StreamEntry(id, pos, len));
            }
            if ( storage.countersStream == null )
                throw new DatabaseFormatException("Database format error E0002");
        }
        catch (Exception x)
        { throw new CountersException("Can't open database file.", x); }
        // Counters are built before loadSchemas, and open is set only after both are done.
        counters=new Counters(storage.countersStream);
        loadSchemas();
        open=true;        
    }

    public final synchronized void close()
                      throws CountersException
    {
        // Closing an already closed database does nothing.
        if ( !isOpen() ) return;
        closeSchemas();
        counters.counters.clear();
        storage.file.close();
        open=false;        
    }

    public final synchronized void remove()
                      throws CountersException
    {
        if ( isOpen() )
            throw new CountersException("Can't remove opened database.");        
        // The database must be closed and its file handle released before the file can be deleted.
        if ( file.handle != null )
            throw new CountersException("Can't remove opened database file.");
        File f=new File(file.fileName);
        if ( !f.delete() )
            throw new CountersException("Can't remove database file: "+file.fileName);
    }
    
    private void checkOpen() throws CountersException
    {
        if ( !isOpen() )
            throw new CountersException("Database isn't open.");
    }

    public final synchronized boolean isOpen()
    {
        return open;
    }
    
    public final synchronized boolean exists()
    {
        // An open database counts as existing without touching the file system.
        if ( isOpen() ) return true;
        return new File(file.fileName).exists();
    }
    
    /**
     * Compacts by copying into a fresh database at the path plus .tmp, closing both, replacing the
     * original file with the copy and reopening it.
     */
    public final synchronized void shrink()
                      throws CountersException
    {
        checkOpen();
        System.currentTimeMillis();
        try
        {  
          JeevesDatabase dstor;
          dstor=new JeevesDatabase(path+".tmp");
          dstor.create();
          copyTo(dstor);
          dstor.close();
          close();
          File f=new File(path);
          File t=new File(path+".tmp");
          f.delete();
          t.renameTo(f);
        }
        catch (Exception x) 
        { throw new CountersException("Can't shrink database", x); }
        // Reopening runs outside the try, so its failure surfaces as the open() exception rather
        // than as "Can't shrink database".
        open();
    }
    
    /**
     * Expects target to be freshly created and open. It recreates every source stream with the
     * same id and name and copies the counters with offsets recomputed for the target stream.
     * Finally, each source schema writes its header into the target stream of the same name.
     */
    private void copyTo(JeevesDatabase target) throws Exception
    {
        Database src=this.storage;
        Database dst=target.storage;
        dst.metaContainer.version=src.metaContainer.version;
        int i=0, siz;
        siz=src.streams.size();
        while ( i < siz )
        {
            StreamFile strm=
                (StreamFile)src.streams.elementAt(i);
            // Keeping the stream id lets existing object ids, whose upper bits hold the schema id,
            // still resolve after the copy is reopened.
            dst.createStream(strm.id, strm.name, true);
            i++;
        }
        Counters cs=this.counters;
        Counters cr=target.counters;
        Enumeration e = cs.counters.elements();
        while ( e.hasMoreElements() )
        {
            Counters.Counter c=
                    (Counters.Counter)e.nextElement();
            try
            {
                cr.stream.seek(cr.stream.size);
                Counters.Counter copy=cr.new Counter(c);
                copy.offset=cr.stream.position;
                cr.stream.writeInt(copy.value);
                cr.stream.writeInt(copy.start);
                cr.stream.writeInt(copy.increment);
                cr.stream.writeString(copy.name);
                cr.counters.put(copy.name, copy);
            }
            catch (IOException x)
            {
                cr.counters.clear();
                throw new CountersException("Can't add new counter in base", x);
            }
        }
        
        // Source schemas are looked up by the target stream's name.
        Vector v=target.storage.getStreams();
        i=0;
        siz=v.size();
        while ( i < siz )
        {
            StreamFile strm=(StreamFile)v.elementAt(i);
            Schema schema=(Schema)schemas.get(strm.name);
            schema.writeHeader(strm); 
            i++;
        }        
        
    }   
    
    /**
     * Version and page size are fixed values rather than read from the file; schema type names are
     * collected from the Integer keys only, so each schema is listed once.
     */
    public final DatabaseInfo getInfo() throws CountersException
    {
        checkOpen();
        DatabaseInfo dbi=new DatabaseInfo();
        dbi.version="1.1";
        dbi.pageSize=8192;
        Vector v=dbi.schemas;
        Enumeration e = schemas.keys();
        while ( e.hasMoreElements() )
        {
            Object t=e.nextElement();
            if ( t instanceof String )
                continue;
            v.addElement(((Schema)schemas.get(t)).getTypeName());
        }            
        return dbi;        
    }
}
