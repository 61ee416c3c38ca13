/*
 * Tracks used page numbers in a LongBitSet, along with the highest page number known.
 * allocatePages finds the first gap that is large enough. The region methods mark or clear a given
 * range after checking it against that page number. An out-of-range region is silently ignored
 * when JeevesDatabase.verbose is set, and otherwise raises an exception. cloneObject picks a
 * Cloner based on what the object's class offers.
 */
package serial;

import java.io.Serializable;
import java.lang.reflect.Method;

public class PageAllocator
{
    int last_allocated_page;
    LongBitSet  allocated;

    PageAllocator(int maxpages)
    {
	// -1 is passed for a new empty database; any other value sizes the bit set up front.
	last_allocated_page = maxpages;

	if (maxpages == -1)
	    allocated = new LongBitSet();
	else
	    allocated = new LongBitSet(maxpages);
    }

    final int getLastAllocatedPage()
	{
	    return last_allocated_page;
	}
    
    final void allocateRegion(int firstPage, int numPages)
	{
	    // For example, firstPage 5 with numPages 3 covers pages 5 to 7, so it fails when 7 exceeds
	    // the last allocated page.
	    if (firstPage+numPages-1 > last_allocated_page)
		if (JeevesDatabase.verbose)
		    return;
		else
		    throw new RuntimeException("firstPage+numPages>last_allocated_page: "+firstPage+"+"+numPages+">"+last_allocated_page);

	    // The end argument is exclusive: firstPage+numPages is one past the last page marked.
	    allocated.setRange(firstPage, firstPage+numPages);
	}
    
    final void freeRegion(int firstPage, int numPages)
	{
	    if (firstPage+numPages-1 > last_allocated_page)
		if (JeevesDatabase.verbose)
		    return;
		else
		    throw new RuntimeException("region ["+firstPage+":"+(firstPage+numPages)+"], last page:"+
				    last_allocated_page);

	    allocated.clearRange(firstPage, firstPage+numPages);
	}
    
    final int allocatePages(int numPages)
	{
	    int start;
	    int end = 0;

	    // The loop scans clear runs from the start. With bits 0-2 and 5 set and 3 pages wanted,
	    // run 3-4 is too short. The next run starts at 6 with no later set bit (end -1), so
	    // allocation uses 6.
	    do { // greedy allocation - first fit
	      start = allocated.nextClearBit(end);
	      end = allocated.nextSetBit(start);
	    } while (end != -1 && end-start < numPages);
	    allocated.setRange(start, start + numPages);
	    // This never lowers the value. Allocating 3 pages at 6 raises it to at least 9.
	    last_allocated_page = Math.max(last_allocated_page, start + numPages);

	    return start;
	}

    public static Cloner cloneObject(Object obj)
	{
	 	// The choices are tried in order: a public clone method, then a constructor taking the
	 	// object's own class, then serialization. If none applies, IllegalArgumentException is
	 	// thrown.
	 	if (obj == null)
		    return NullCloner.instance;
		try { 
		    Method m = obj.getClass().getMethod("clone", null);
		    return new ReflectiveCloner(obj, m);
		} catch(NoSuchMethodException e) { 
		    try { 
			obj.getClass().getConstructor(new Class[]{obj.getClass()});
			return new ConstructorCloner(obj.getClass(), new Class[]{obj.getClass()},
						     new Object[]{ obj});
		    } catch (NoSuchMethodException ee) { 
			if (obj instanceof Serializable) 
			    return new SerializingCloner((Serializable)obj);
			throw new IllegalArgumentException("The prototype must be cloneable via a public clone method");
		    }
		}
	}
 
  private PageAllocator(){}
}
