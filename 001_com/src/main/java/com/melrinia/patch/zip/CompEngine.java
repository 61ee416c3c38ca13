/*
 * Compares two zip archives entry by entry and writes no output; results go only to a Reporter,
 * which is a NullReporter until setReporter is called. The constructor opens both files and loads
 * their entries into the two name-ordered sets of a SortedCompare. doComp passes this object, as a
 * CompareActualizer, to SortedCompare.compare; its firstOnly, secondOnly and both methods handle
 * an entry found in one or both archives. Those methods read from the open ZipFiles, so close must
 * come after doComp.
 */
package com.melrinia.patch.zip;

import com.melrinia.patch.CompareActualizer;
import com.melrinia.patch.SortedCompare;
import com.melrinia.patch.report.NullReporter;
import com.melrinia.patch.report.Reporter;
import com.melrinia.patch.util.IO;
import com.melrinia.patch.util.Zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CompEngine implements CompareActualizer
{
  private SortedCompare treeCompare;
  private ZipFile referenceZip = null;
  private ZipFile targetZip = null;
  private Reporter reporter = new NullReporter();

  public CompEngine(File referenceZipFile,
                    File versionZipFile
                    )
                    throws IOException
  {
    EntryComparator cmp = new EntryComparator();
    treeCompare = new SortedCompare(cmp,cmp);

    referenceZip = new ZipFile(referenceZipFile);
    Zip.addToComparator(referenceZip,treeCompare.firstSet()    );

    targetZip = new ZipFile(versionZipFile);
    Zip.addToComparator(targetZip,treeCompare.secondSet()       );
  }

  public void setReporter(Reporter r)
  {
    reporter = r;
  }

  public void doComp() throws Exception
  {
    treeCompare.compare(this);
  }

  /**
   * Empties both sets and closes both archives, ignoring close errors; after this, no entry data
   * can be read.
   */
  public void close()
  {
    treeCompare.firstSet().clear();
    treeCompare.secondSet().clear();
    Zip.closeFile(targetZip);
    Zip.closeFile(referenceZip);
  }

  public String firstName(Object e)
  {
    return ((ZipEntry)e).getName();
  }

  public String secondName(Object e)
  {
    return ((ZipEntry)e).getName();
  }

  public boolean firstOnly(Object o1, String name) throws Exception
  {
    ZipEntry referenceEntry = (ZipEntry) o1;

    reporter.copyExisting(0, name, referenceEntry.getSize());
    reporter.copyExisting(2, name, referenceEntry.getSize());
    return true;
  }

  public boolean secondOnly( Object o2,
                                 String name
                               ) throws Exception
  {
    ZipEntry versionEntry   = (ZipEntry) o2;
    reporter.copyNew( 0, name, versionEntry.getSize() );
    reporter.copyNew( 2, name, versionEntry.getSize() );
    return true;
  }

  public boolean both     ( Object o1,
                              Object o2,
                              String name
                            ) throws Exception
  {
    ZipEntry referenceEntry = (ZipEntry) o1;
    ZipEntry versionEntry   = (ZipEntry) o2;

    // Code 0 is sent first. The outcome follows with 1 only when both entries are directories or
    // all their bytes match, and with 2 in every other case.
    reporter.compare( 0,  name, referenceEntry.getSize() );

    if ( referenceEntry.isDirectory() )
    {
      reporter.compare(
              versionEntry.isDirectory()? 1 : 2,
              name,
              versionEntry.getSize()
            );
      return true;
    }
    else if ( versionEntry.isDirectory() )
    {
      reporter.compare( 2, name, versionEntry.getSize() );
      return true;
    }

    // Different sizes settle the result without opening either stream.
    if ( referenceEntry.getSize() != versionEntry.getSize() )
    {
      reporter.compare( 2, name, versionEntry.getSize() );
      return true;
    }

    InputStream referenceStream = null;
    InputStream versionStream   = null;

    try
    {
      referenceStream = Zip.getEntryInputStream(referenceZip,referenceEntry);
      versionStream   = Zip.getEntryInputStream(targetZip,versionEntry);

      // Sizes are equal here, so matching every reference byte proves the entries equal. If the
      // version stream ends early, read returns -1, which never equals a byte value.
      for ( int reference;  ( reference = referenceStream.read() ) >= 0; )
        if ( versionStream.read() != reference )
        {
          reporter.compare( 2, name, versionEntry.getSize() );
          return true;
        }

      reporter.compare( 1, name, versionEntry.getSize() );
      return true;
    }

    finally
    {

      // Runs even after an early return, closing both entry streams and ignoring errors.
      IO.closeStream( versionStream   );
      IO.closeStream( referenceStream );

    }

  }

}
