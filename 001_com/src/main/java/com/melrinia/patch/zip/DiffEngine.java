/*
 * Writes a patch archive that describes how a reference zip changes into a version zip. The
 * constructor opens both inputs, loads their entries into the name-ordered sets of a
 * SortedCompare, and opens the output ZipOutputStream. After that, setters can change the
 * transform, compression level, in-memory limit, ratio limit and verification. doDiff then
 * allocates the comparison buffers and passes this object, a CompareActualizer, to
 * SortedCompare.compare; its firstOnly, secondOnly and both methods write entries into the output.
 * Changed files are diffed through temporary files by the chosen FileTransform, and the result is
 * stored under a name built by diffTransforms.constructName. close must run last to finish the
 * output.
 */
package com.melrinia.patch.zip;

import com.melrinia.patch.CompareActualizer;
import com.melrinia.patch.SortedCompare;
import com.melrinia.patch.report.NullReporter;
import com.melrinia.patch.report.Reporter;
import com.melrinia.patch.transform.AvailableTransforms;
import com.melrinia.patch.transform.FileExactCopy;
import com.melrinia.patch.transform.FileJojoDiff;
import com.melrinia.patch.transform.FileJojoPatch;
import com.melrinia.patch.transform.FileTransform;
import com.melrinia.patch.transform.TransformList;
import com.melrinia.patch.transform.Vanish;
import com.melrinia.patch.util.IO;
import com.melrinia.patch.util.Zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class DiffEngine implements CompareActualizer
{
  /**
   * Default byte limit for comparing entries in memory; it is also the size of the two buffers
   * that doDiff allocates.
   */
  public static final int MAX_COMPARABLE_SIZE = 32767;
  /**
   * Default upper bound for a kept diff, in percent of the version file's length.
   */
  public static final int MAX_DIFF_RATIO      = 95;

  private SortedCompare treeCompare;
  private File referenceZipFile;
  private File versionZipFile;
  private ZipFile referenceZip = null;
  private ZipFile versionZip = null;
  private ZipOutputStream diffZip = null;
  private File diffZipFile;
  /**
   * Buffers of comparableSize bytes, allocated by doDiff and dropped by close; compareOrDiff reads
   * both entries into them.
   */
  byte[] referenceData = null;
  byte[] versionData   = null;
  private TransformList diffTransforms;
  private TransformList patchTransforms;
  private FileExactCopy defaultTransform;
  /**
   * The diff transform and its name are changed together by setMethod. The name also selects the
   * matching patch transform for verification and goes into the stored entry name. Until setMethod
   * is called, the transform is FileExactCopy and the name is empty.
   */
  private FileTransform usedTransform;
  private String usedTransformName;
  private int comparableSize    = DiffEngine.MAX_COMPARABLE_SIZE;
  private int maxDiffRatio      = DiffEngine.MAX_DIFF_RATIO;
  private boolean doVerify = true;
  private Reporter reporter = new NullReporter();

  public DiffEngine(File referenceZipFile,
                    File versionZipFile,
                    File diffZipFile
                    )
                    throws IOException
  {
    this.referenceZipFile = referenceZipFile;
    this.versionZipFile   = versionZipFile;
    this.diffZipFile      = diffZipFile;

    usedTransformName = "";
    usedTransform = defaultTransform = new FileExactCopy();

    // Both lists are built around the same FileExactCopy and share one Vanish for DELETE. JOJODIFF
    // maps to FileJojoDiff when diffing and to FileJojoPatch when verifying.
    diffTransforms = new TransformList(defaultTransform);
    patchTransforms = new TransformList(defaultTransform);
    Vanish deleteTransform = new Vanish();
    diffTransforms.addTransform(AvailableTransforms.DELETE,deleteTransform);
    diffTransforms.addTransform(AvailableTransforms.JOJODIFF,new FileJojoDiff());
    patchTransforms.addTransform(AvailableTransforms.DELETE,deleteTransform);
    patchTransforms.addTransform(AvailableTransforms.JOJODIFF,new FileJojoPatch());

    EntryComparator cmp = new EntryComparator();
    treeCompare = new SortedCompare(cmp,cmp);

    referenceZip = new ZipFile(referenceZipFile);
    Zip.addToComparator(referenceZip,treeCompare.firstSet()    );

    versionZip = new ZipFile(versionZipFile);
    Zip.addToComparator(versionZip,treeCompare.secondSet()       );

    // Opened at once, so the output file exists even if no entry is ever written; close deletes it
    // if its length is still zero.
    diffZip = new ZipOutputStream(
                    new BufferedOutputStream( new FileOutputStream(diffZipFile) )
              );
  }

  public void setReporter(Reporter r)
  {
    reporter = r;
  }

  /**
   * The transform is looked up in diffTransforms; verification later looks up the same name in
   * patchTransforms.
   */
  public void setMethod(String s)
  {
    usedTransformName = s;
    usedTransform = (FileTransform)diffTransforms.getTransform(s);
  }

  /**
   * Applies to entries written afterwards by createAndWriteEntry; empty STORED entries are not
   * compressed.
   */
  public void setCompressLevel(int s)
  {
    diffZip.setLevel(s);
  }

  public void setMaxCompareSize(int s)
  {
    comparableSize = s;
  }

  public void setMaxDiffRatio(int s)
  {
    maxDiffRatio = s;
  }

  public void setVerify(boolean v)
  {
    doVerify = v;
  }

  public void doDiff() throws Exception
  {
    // Buffers are allocated here, not in the constructor, so setMaxCompareSize can change their
    // size first.
    if ( comparableSize > 0 )
    {
      referenceData = new byte[comparableSize];
      versionData   = new byte[comparableSize];
    }
    treeCompare.compare(this);
  }

  /**
   * Closing the ZipOutputStream finishes the archive before the check for empty output. If
   * deleting a zero-length output fails, it is tried once more after a garbage collection request
   * and a 10 ms pause.
   */
  public void close()
  {
    versionData   = null;
    referenceData = null;
    treeCompare.firstSet().clear();
    treeCompare.secondSet().clear();
    IO.closeStream(diffZip);
    diffZip = null;
    Zip.closeFile(versionZip);
    Zip.closeFile(referenceZip);
    if (diffZipFile.exists() && diffZipFile.length() == 0)
    {
      if (!diffZipFile.delete())
      {
        System.gc();
        try
        {
          Thread.sleep(10);
        }
        catch(InterruptedException ignore) {}
      }
      diffZipFile.delete();
    }
  }

  public String firstName(Object e)
  {
    return ((ZipEntry)e).getName();
  }

  public String secondName(Object e)
  {
    return ((ZipEntry)e).getName();
  }

  /**
   * A removed entry becomes an empty entry whose name comes from diffTransforms.constructName with
   * "-". For a removed directory, the name also goes to treeCompare.setIgnorePrefix.
   */
  public boolean firstOnly(Object o1, String name) throws Exception
  {
    ZipEntry referenceEntry = (ZipEntry) o1;

    reporter.delete(0, name, referenceEntry.getSize());
    if ( referenceEntry.isDirectory() )
      treeCompare.setIgnorePrefix(name);

    justCreateEntry( diffTransforms.constructName(name,"-"),
                     referenceEntry.getTime()
                   );

    reporter.delete(1, name, referenceEntry.getSize());

    return true;
  }

  public boolean secondOnly( Object o2,
                                 String name
                               ) throws Exception
  {
    ZipEntry versionEntry   = (ZipEntry) o2;

    reporter.copyNew(0,name, versionEntry.getSize());

    // Directories and empty files carry no data, so an empty STORED entry under the plain name is
    // enough. Other new entries are copied whole: getInputStream decompresses them and the output
    // compresses them again.
    if ( versionEntry.isDirectory() || versionEntry.getSize() == 0 )
    {
      justCreateEntry( name, versionEntry.getTime() );
      reporter.copyNew(1,name, versionEntry.getSize());
    }
    else
    {
      InputStream inStream = null;
      try
      {
        inStream = versionZip.getInputStream(versionEntry);
        createAndWriteEntry( name, versionEntry.getTime(), inStream );
      }
      finally
      {
        IO.closeStream(inStream);
      }
      reporter.copyNew(1,name, versionEntry.getSize());
    }
    return true;
  }

  public boolean both     ( Object o1,
                              Object o2,
                              String name
                            ) throws Exception
  {
    ZipEntry referenceEntry = (ZipEntry) o1;
    ZipEntry versionEntry   = (ZipEntry) o2;

    // Directories present in both archives produce no output entry.
    if ( referenceEntry.isDirectory() )
      return true;

    // Only entries of equal size within the buffer limit take the in-memory path. With the default
    // 32767, two 1000-byte entries are compared in memory, while entries of 1000 and 1001 bytes,
    // or two 40000-byte entries, go through temporary files.
    if (referenceEntry.getSize() <= comparableSize &&
          versionEntry.getSize()  <= comparableSize &&
            referenceEntry.getSize() == versionEntry.getSize()
       )
      this.compareOrDiff(referenceEntry,versionEntry,name);
    else
      this.dumpAndDiff(referenceEntry,versionEntry,name);

    return true;
  }

  // entries too large to buffer or of different sizes: diff via temporary files
  private void dumpAndDiff(ZipEntry referenceEntry, ZipEntry versionEntry, String name)
      throws IOException
  {
    // Three temporary files are created up front and are deleted in the finally block whatever the
    // outcome.
    File referenceFile = IO.createTempFile("ZipDiffEngineReference");
    File versionFile = IO.createTempFile("ZipDiffEngineVersion");
    File diffFile = IO.createTempFile("ZipDiffEngineDiff");

    BufferedInputStream inStream = null;

    try
    {

      reporter.diff(0, name, referenceEntry.getSize(),
                             versionEntry.getSize(),
                             0, 0);

      // Each dumpToFile call also closes the entry stream it is given.
      this.dumpToFile(referenceFile,referenceZip.getInputStream(referenceEntry));
      this.dumpToFile(versionFile,versionZip.getInputStream(versionEntry));

      long size;
      // A non-negative result is the diff ratio, and the diff file is stored under the transform's
      // name. A result of -1 stores the whole version file instead, under constructName with an
      // empty method.
      if ( (size = this.diff(referenceFile,versionFile,diffFile,name)) >= 0)
      {
        inStream = new BufferedInputStream( new FileInputStream(diffFile) );
        createAndWriteEntry( diffTransforms.constructName(name,usedTransformName),
                             versionEntry.getTime(),
                             inStream
                           );
        reporter.diff(1, name, referenceEntry.getSize(),
                               versionEntry.getSize(),
                               diffFile.length(), size);
      }
      else
      {
        reporter.replace(0, name, versionEntry.getSize());
        inStream = new BufferedInputStream( new FileInputStream(versionFile) );
        createAndWriteEntry( diffTransforms.constructName(name,""),
                             versionEntry.getTime(),
                             inStream
                           );
        reporter.replace(1, name, versionEntry.getSize());
      }
    }
    finally
    {
      IO.closeStream(inStream);
      IO.deleteFile(diffFile);
      IO.deleteFile(versionFile);
      IO.deleteFile(referenceFile);
    }
  }

  // work with small files
  private void compareOrDiff(ZipEntry referenceEntry, ZipEntry versionEntry, String name)
      throws IOException
  {
    // Both entries are read fully into the buffers; a short read aborts with an IOException.
    reporter.compare(0, name, referenceEntry.getSize());
    if ( !this.readAll(referenceZip,referenceEntry,referenceData) )
      throw new IOException("DiffEngine: error reading reference entry "+name);
    if ( !this.readAll(versionZip,versionEntry,versionData) )
      throw new IOException("DiffEngine: error reading version entry "+name);

    boolean compare = true;
    int i = 0;
    // Sizes are equal here, so the reference size bounds both arrays, and the loop stops at the
    // first differing byte.
    while (compare && i < referenceEntry.getSize())
    {
      compare = (referenceData[i] == versionData[i]);
      i++;
    }
    // Identical entries write nothing to the output; only a difference leads to a diff or a full
    // copy.
    if (compare)
      reporter.compare(1, name, referenceEntry.getSize());
    else
    {
      reporter.compare(3, name, referenceEntry.getSize());
      File referenceFile = IO.createTempFile("ZipDiffEngineReference");
      File versionFile = IO.createTempFile("ZipDiffEngineVersion");
      File diffFile = IO.createTempFile("ZipDiffEngineDiff");

      InputStream inStream = null;

      try
      {

        reporter.diff(0, name, referenceEntry.getSize(),
                               versionEntry.getSize(),
                               0, 0);

        // Only the first size bytes of each buffer are valid, so only those bytes go to the
        // temporary files.
        this.dumpToFile(referenceFile,referenceData,(int)referenceEntry.getSize());
        this.dumpToFile(versionFile,versionData,(int)versionEntry.getSize());

        long size;
        if ( (size = this.diff(referenceFile,versionFile,diffFile,name)) >= 0)
        {
          inStream = new BufferedInputStream( new FileInputStream(diffFile) );
          createAndWriteEntry( diffTransforms.constructName(name,usedTransformName),
                              versionEntry.getTime(),
                              inStream
                            );
          reporter.diff(1, name, referenceEntry.getSize(),
                                 versionEntry.getSize(),
                                 diffFile.length(), size);
        }
        else
        {
          reporter.replace(0, name, versionEntry.getSize());
          // The fallback copies the version bytes straight from the buffer rather than from the
          // temporary file.
          inStream = new ByteArrayInputStream( versionData, 0, (int)versionEntry.getSize() );
          createAndWriteEntry( diffTransforms.constructName(name,""),
                              versionEntry.getTime(),
                              inStream
                            );
          reporter.replace(1, name, versionEntry.getSize());
        }
      }
      finally
      {
        IO.closeStream(inStream);
        IO.deleteFile(diffFile);
        IO.deleteFile(versionFile);
        IO.deleteFile(referenceFile);
      }
    }
  }

  // -1 - imposible diff, >= 0 - diff compression ratio %
  private long diff( File referenceFile,
                     File versionFile,
                     File diffFile,
                     String name
                     ) throws IOException
  {
    // The transform writes diffFile from the two inputs; a missing or empty result counts as
    // failure.
    usedTransform.applyTo(referenceFile,versionFile,diffFile);
    if ( !diffFile.exists() || diffFile.length() == 0)
    {
      reporter.diff(2, name, referenceFile.length(), versionFile.length(), 0, 0);
      return -1;
    }

    // The zero-length test runs first and so avoids dividing by zero. With the default limit of
    // 95, a 960-byte diff of a 1000-byte file gives 96 and is rejected, while a 950-byte diff
    // gives 95 and is kept.
    long size;
    // Example: a 300-byte diff of a 1000-byte file gives 30; a zero-length versionFile is stored
    // whole instead.
    if ( versionFile.length() == 0 || (size = ( (100*diffFile.length())/versionFile.length() ) ) > maxDiffRatio)
    {
      reporter.diff(3, name, referenceFile.length(), versionFile.length(), 0, 0);
      return -1;
    }

    // Verification rebuilds the version from the reference and the diff with the patch transform
    // of the same name. The diff is accepted only if the rebuilt file matches the version byte for
    // byte, and the patch file is deleted in every case.
    if (doVerify)
    {
      reporter.diff(4, name, referenceFile.length(), versionFile.length(), 0, 0);
      FileTransform patchTransform = (FileTransform)patchTransforms.getTransform(usedTransformName);
      File patchFile = IO.createTempFile("ZipDiffEnginePatch");
      try
      {
        patchTransform.applyTo(referenceFile,diffFile,patchFile);
        if ( !patchFile.exists() || !binaryEqual(versionFile,patchFile) )
        {
          reporter.diff(2, name, referenceFile.length(), versionFile.length(), 0, 0);
          return -1;
        }
      }
      finally { IO.deleteFile(patchFile); }
    }

    // Returns the percentage, which is 0 or more; callers report it together with the diff file's
    // length.
    return size;
  }

  /**
   * Writes an entry with no data, prepared by makeEmptyEntry; closeEntry runs even if putNextEntry
   * throws.
   */
  private void justCreateEntry(String name, long time) throws IOException
  {
    ZipEntry newEntry = new ZipEntry(name);
    Zip.makeEmptyEntry(newEntry);
    newEntry.setTime(time);
    try
    {
      diffZip.putNextEntry( newEntry );
    }
    finally { diffZip.closeEntry(); }
  }

  /**
   * No method is set, so the entry uses the stream's default deflate at the level from
   * setCompressLevel, and ZipOutputStream computes the size and CRC while copying.
   */
  private void createAndWriteEntry(String name, long time, InputStream inputStream) throws IOException
  {
    ZipEntry newEntry = new ZipEntry(name);
    newEntry.setTime(time);
    try
    {
      diffZip.putNextEntry(newEntry);
      IO.copyStream( inputStream, diffZip );
    }
    finally { diffZip.closeEntry(); }
  }

  // we must use full file equal
  private boolean binaryEqual(File file1, File file2) throws IOException
  {
    // The lengths must match first, so reading file1 to its end and matching each byte against
    // file2 covers both files completely.
    if ( file1.length() != file2.length() )
      return false;

    BufferedInputStream in1 = null;
    BufferedInputStream in2 = null;

    try
    {
      in1 = new BufferedInputStream(new FileInputStream(file1));
      in2 = new BufferedInputStream(new FileInputStream(file2));

      int ch1;
      while ( (ch1 = in1.read()) >= 0 )
        if (ch1 != in2.read())
          return false;
    }
    finally { IO.closeStream(in1); IO.closeStream(in2); }

    return true;
  }

  /**
   * Reads exactly the entry's declared size into buffer, looping because one read may return fewer
   * bytes, and returns true only when all bytes arrived. A zero-size entry reads nothing and
   * succeeds. The caller keeps the size within the buffer length.
   */
  private boolean readAll(ZipFile source, ZipEntry entry, byte[] buffer) throws IOException
  {
    int size = (int)entry.getSize();
    InputStream inStream = null;
    int cnt = 0, n = 0;
    try
    {
      inStream = source.getInputStream(entry);
      for ( cnt = inStream.read(buffer,0,size); cnt < size && (n = inStream.read(buffer,cnt,size-cnt)) >= 0; cnt += n )
        ;
    }
    finally { IO.closeStream(inStream); }
    return (cnt == size);
  }

  /**
   * Copies the stream into the file, which FileOutputStream truncates first, and closes both the
   * file and the given input stream.
   */
  private void dumpToFile(File referenceFile, InputStream inStream) throws IOException
  {
    BufferedOutputStream outStream = null;
    try
    {
      outStream = new BufferedOutputStream(new FileOutputStream(referenceFile));
      IO.copyStream(inStream,outStream);
    }
    finally { IO.closeStream(outStream); IO.closeStream(inStream); }
  }

  /**
   * Writes only the first size bytes of data to the file, replacing any earlier content.
   */
  private void dumpToFile(File referenceFile, byte[] data, int size) throws IOException
  {
    BufferedOutputStream outStream = null;
    try
    {
      outStream = new BufferedOutputStream(new FileOutputStream(referenceFile));
      outStream.write(data,0,size);
    }
    finally { IO.closeStream(outStream); }
  }

}
