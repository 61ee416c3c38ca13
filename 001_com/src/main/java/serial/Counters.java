/*
 * Keeps named integer counters in a Hashtable keyed by name, each mirrored by one record in a
 * StreamFile: three ints (current value, initial value, increment) followed by the name as a
 * compressed length plus single-byte characters. The constructor rebuilds the map by reading
 * records until the stream size taken at start is reached. New counters are appended at the stream
 * end, while increment and reset overwrite only the 4-byte value slot at the record's stored
 * index. Remove rewrites every remaining record from the start of the stream, so all indexes are
 * recomputed. Any IOException while writing clears the in-memory map before being rethrown as
 * CountersException.
 */
package serial;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Реализация счетчиков.
 */
public class Counters
{
    protected Counters()
    {
    }

    Counters(StreamFile stream) throws CountersException
    {
        try
        {
            counters = new Hashtable();
            this.stream = stream;
            // An empty stream holds no records, so the map stays empty and nothing is read.
            if (this.stream.size == 0)
                return;
            int recordStart = 0;
            int streamSize = this.stream.size;
            do
            {
                Counters.Counter counter = new Counters.Counter();
                // The record starts with the value int, so this offset is exactly where increment
                // and reset later write the new value.
                counter.index = recordStart;
                counter.value = this.stream.readInt();
                counter.initialValue = this.stream.readInt();
                counter.increment = this.stream.readInt();
                int nameLength = 0;
                nameLength = this.stream.readByte();
                // Matches the layout of ByteBuffer.writeCompressedInt: a length under 128 takes
                // one byte (a name of 3 characters is stored as the single byte 3), otherwise the
                // flag bit is cleared and three more bytes complete a 4-byte big-endian length.
                if (nameLength < 128)
                    ;
                else
                    nameLength = (nameLength ^ 0x80) << 24 | this.stream.readByte() << 16
                            | this.stream.readByte() << 8
                            | this.stream.readByte();
                byte nameBytes[] = new byte[nameLength];
                this.stream.read(nameBytes, 0, nameLength);
                // Decodes through the same single-byte character table that writeString uses to
                // encode, so names round-trip.
                counter.name = ByteBuffer.fromBytes(nameBytes);
                counters.put(counter.name, counter);
            }
            while ((recordStart = this.stream.position) < streamSize);
        }
        catch (IOException e)
        {
            throw new CountersException("Can't open counters.", e);
        } // try
    }

    // ~ Fields =================================================================

    Hashtable counters;
    StreamFile stream;

    // ~ Methods ================================================================

    final void clear()
    {
        counters.clear();
    }

    final void copyTo(Counters c) throws CountersException
    {
        Counters c2 = c;
        for (Enumeration e = counters.elements(); e.hasMoreElements();)
        {
            Counters.Counter counter = (Counters.Counter)e.nextElement();
            // Each counter is appended to the target's stream in Hashtable enumeration order, so
            // record order in the target is not defined.
            c2.addCounter(counter);
        }
    }

    private void addCounter(Counters.Counter counter) throws CountersException
    {
        try
        {
            stream.setPosition(stream.size);
            // Copies the counter so that setting the index for the target stream leaves the source
            // counter's index unchanged.
            counter = new Counters.Counter(counter);
            counter.index = stream.position;
            stream.writeInt(counter.value);
            stream.writeInt(counter.initialValue);
            stream.writeInt(counter.increment);
            stream.writeString(counter.name);
            counters.put(counter.name, counter);
        }
        catch (IOException ie)
        {
            // The map is dropped because the stream may now hold a partly written record that no
            // longer matches it.
            counters.clear();
            throw new CountersException("Can't add new counter in base", ie);
        }
    }

    final void createCounter(String name, int value, int increment)
            throws CountersException
    {
        // A zero step would leave the counter stuck at its value forever, so it is refused before
        // anything is written.
        if (increment == 0)
            throw new CountersException("Increment value can't be 0.");
        try
        {
            stream.setPosition(stream.size);
            Counters.Counter counter = new Counters.Counter();
            counter.index = stream.position;
            counter.value = value;
            stream.writeInt(value);
            counter.initialValue = value;
            // The start value is stored twice, as current and initial value, so reset can later
            // restore it from the record.
            stream.writeInt(value);
            counter.increment = increment;
            stream.writeInt(increment);
            counter.name = name;
            stream.writeString(name);
            counters.put(name, counter);
        }
        catch (IOException ie)
        {
            counters.clear();
            throw new CountersException("Can't add new counter in base", ie);
        }
    }

    final int increment(String name) throws CountersException
    {
        Counters.Counter counter = (Counters.Counter)counters.get(name);
        if (counter == null)
            throw new CountersException("No such counter name: " + name);
        try
        {
            counter.value += counter.increment;
            // Only the 4-byte value at the record start is overwritten, so the record length and
            // every other counter's index stay valid.
            stream.setPosition(counter.index);
            stream.writeInt(counter.value);
        }
        catch (IOException e)
        {
            counters.clear();
            throw new CountersException("Can't write new counters value", e);
        }
        // The value before the increment is returned, so a counter created at 5 returns 5 first
        // and holds 5 plus its increment.
        return counter.value - counter.increment;
    }

    final void reset(String name) throws CountersException
    {
        Counters.Counter counter = (Counters.Counter)counters.get(name);
        if (counter == null)
            throw new CountersException("No such counter name: " + name);
        try
        {
            counter.value = counter.initialValue;
            stream.setPosition(counter.index);
            stream.writeInt(counter.value);
        }
        catch (IOException ie)
        {
            counters.clear();
            throw new CountersException("Can't reset counter", ie);
        }
    }

    final void remove(String name) throws CountersException
    {
        if (counters.containsKey(name))
        {
            counters.remove(name);
            try
            {
                // Rewriting from the start of the stream rather than patching in place is needed
                // because dropping a record would shift every later one.
                stream.clear();
                Enumeration e = counters.elements();
                do
                {
                    if (!e.hasMoreElements())
                        break;
                    Counters.Counter counter = (Counters.Counter)e.nextElement();
                    // Indexes are reassigned as records are written, so a counter's index after
                    // removal may differ from before.
                    counter.index = stream.position;
                    stream.writeInt(counter.value);
                    stream.writeInt(counter.initialValue);
                    stream.writeInt(counter.increment);
                    stream.writeString(counter.name);
                }
                while (true);
            }
            catch (IOException ie)
            {
                counters.clear();
                throw new CountersException("Can't remove counter", ie);
            }
        }
        else
        {
            throw new CountersException("No such counter name: " + name);
        }
    }

    public static Filter2 filter(Filter2 paramFilter, Class objectType)
    {
        // Wraps the given filter in a PropertyFilter using the comparators looked up for the
        // object type.
        return new PropertyFilter(paramFilter, ClassComparators.forType(objectType));
    }

    // ~ Inner Classes ==========================================================

    public class Counter
    {
        Counter(Counters c)
        {
        }

        /**
         * Copies name, values and increment but not index, which the caller must set for the
         * stream the copy is written to.
         */
        Counter(Counters.Counter c)
        {
            initialValue = c.initialValue;
            increment = c.increment;
            value = c.value;
            name = c.name;
        }

        protected Counter()
        {
        }

        public static Collection filter(Collection parentCollection,
                Class objectType)
        {
            return new FilteredCollection(parentCollection, ClassComparators
                    .forType(objectType));
        }

        private Counters owner;
        String name;
        int initialValue;
        int increment;
        int value;
        /**
         * Byte offset of this counter's record in the stream, and so of its value int.
         */
        int index;
    }
}
