/*
 * Builds a new zip archive from a reference zip and a diff zip. SortedCompare walks both entry
 * sets in sorted name order, calls back firstName/secondName to pair entries, then calls
 * firstOnly, secondOnly or both for each name. Entries only in the reference are copied unchanged.
 * Each diff entry gets a transform from patchTransforms by its name, which either drops it
 * (Vanish), copies it, or combines it with the matching reference entry through a stream or
 * temp-file transform. All output goes to one ZipOutputStream opened in the constructor, so
 * setMethod and setCompressLevel must come before doPatch, and close must follow it to finish the
 * archive and release the input zips.
 */
package com.melrinia.patch.zip;

import com.melrinia.patch.CompareActualizer;
import com.melrinia.patch.SortedCompare;
import com.melrinia.patch.report.NullReporter;
import com.melrinia.patch.report.Reporter;
import com.melrinia.patch.transform.AvailableTransforms;
import com.melrinia.patch.transform.FileExactCopy;
import com.melrinia.patch.transform.FileTransform;
import com.melrinia.patch.transform.StreamExactCopy;
import com.melrinia.patch.transform.StreamJojoPatch;
import com.melrinia.patch.transform.StreamTransform;
import com.melrinia.patch.transform.Transform;
import com.melrinia.patch.transform.TransformList;
import com.melrinia.patch.transform.Vanish;
import com.melrinia.patch.util.IO;
import com.melrinia.patch.util.Zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PatchEngine implements CompareActualizer {
    private SortedCompare      treeCompare;
    private ZipFile            referenceZip   = null;
    private ZipFile            diffZip        = null;
    private ZipOutputStream    versionZip     = null;
    
    /**
     * Built with defaultTransform passed in, plus DELETE and JOJODIFF entries; its detectTransform
     * and deconstructName decide how each diff entry name is handled.
     */
    private TransformList      patchTransforms;
    private StreamExactCopy    defaultTransform;
    /**
     * Overwritten by secondOnly and both for every diff entry, so only the value for the entry
     * being processed is meaningful.
     */
    private Transform          usedTransform;

    private Reporter           reporter = new NullReporter();
    /**
     * Mirrors the output stream's compression method, since ZipOutputStream offers no getter for
     * it; createAndWriteEntry and patchStream read it to decide whether content must be buffered
     * for STORED entries.
     */
    private int                method = ZipOutputStream.DEFLATED;
    
    public PatchEngine(File referenceZipFile, File diffZipFile, File patchZipFile) throws IOException {
        super();
        defaultTransform = new StreamExactCopy ();
        usedTransform = defaultTransform;
        patchTransforms = new TransformList (defaultTransform);
        patchTransforms.addTransform (AvailableTransforms.DELETE, new Vanish ());
        patchTransforms.addTransform (AvailableTransforms.JOJODIFF, new StreamJojoPatch ());
        // The transform list must exist before this line, because the second-set comparator is
        // constructed with it.
        treeCompare = new SortedCompare (new EntryComparator(), new EntryDeconstructComparator(patchTransforms));
        
        referenceZip = new ZipFile (referenceZipFile);
        // Every entry of each input zip is loaded into the comparer's sets here, so
        // getOriginalFileNumber and getDiffFileNumber are valid right after construction.
        Zip.addToComparator (referenceZip, treeCompare.firstSet());
        diffZip = new ZipFile (diffZipFile);
        Zip.addToComparator (diffZip, treeCompare.secondSet());
        
        // The output file is created or truncated at construction, before any patching runs.
        versionZip = new ZipOutputStream (new BufferedOutputStream (new FileOutputStream (patchZipFile)));
        versionZip.setMethod (method);
    }

    public void setReporter (Reporter rep) { reporter = rep; }
    
    public void setCompressLevel(int level) {
        versionZip.setLevel (level);
    }

    /**
     * Updates both the stream default and the cached field; changing only the stream would leave
     * createAndWriteEntry and patchStream using the old method.
     */
    public void setMethod(int method) {
        versionZip.setMethod (method);
        this.method = method;
    }

    public int getOriginalFileNumber() {
        return treeCompare.firstSet().size();
    }

    public int getDiffFileNumber() {
        return treeCompare.secondSet().size();
    }
    
    public void doPatch() throws Exception {
        treeCompare.compare (this);
    }

    /**
     * Closing the output stream writes the zip's central directory, and then the two inputs are
     * closed; clearing the sets makes both file counts return zero afterwards.
     */
    public void close() {
        treeCompare.firstSet().clear();
        treeCompare.secondSet().clear();
        IO.closeStream (versionZip);
        Zip.closeFile (diffZip);
        Zip.closeFile (referenceZip);
    }
    
    
    public String firstName (Object o) { 
        return ((ZipEntry) o).getName();
    }
    
    /**
     * Diff names are paired using the form returned by patchTransforms.deconstructName, while
     * reference names are used unchanged by firstName.
     */
    public String secondName (Object o) {
        return patchTransforms.deconstructName (((ZipEntry) o).getName());
    }
    
    /**
     * The entry is copied under the same name with its original time; the reporter gets phase 0
     * before and phase 1 after, with the uncompressed size, which is -1 when the zip does not
     * record it.
     */
    public boolean firstOnly (Object o, String name) throws Exception {
        ZipEntry ze = (ZipEntry) o;
        reporter.copyExisting (0, name, ze.getSize());
        copyEntry (referenceZip, ze, name);
        reporter.copyExisting (1, name, ze.getSize());
        return true;
    }
    
    /**
     * detectTransform is given the raw diff name. A Vanish result writes nothing, so a delete for
     * a name the reference lacks is only reported. Any other transform copies the diff bytes as
     * they are, since there is no reference content to apply it to.
     */
    public boolean secondOnly (Object o, String name) throws Exception {
        ZipEntry ze = (ZipEntry) o;
        usedTransform = patchTransforms.detectTransform (ze.getName());
        // For a deleted directory, its name is registered as an ignore prefix with the comparer.
        if (usedTransform instanceof Vanish) {
            reporter.delete (0, name, ze.getSize());
            if (ze.isDirectory())
                treeCompare.setIgnorePrefix (name);
            reporter.delete (1, name, ze.getSize());
        }
        else {
            reporter.copyNew (0, name, ze.getSize());
            copyEntry (diffZip, ze, name);
            reporter.copyNew (1, name, ze.getSize());
        }
        return true;
    }
    
    public boolean both (Object firstObject, Object secondObject, String name) throws Exception {
        ZipEntry dze = (ZipEntry) secondObject;
        usedTransform = patchTransforms.detectTransform (dze.getName());
        if (usedTransform instanceof Vanish) {
            reporter.delete (0, name, dze.getSize());
            if (dze.isDirectory())
                treeCompare.setIgnorePrefix (name);
            reporter.delete (1, name, dze.getSize());
            return true;
        }

        // A directory present in both zips becomes an empty entry with the diff entry's time, and
        // no transform runs.
        if (dze.isDirectory()) {
            reporter.replace (0, name, dze.getSize());
            justCreateEntry (name, dze.getTime());
            reporter.replace (0, name, dze.getSize());
            return true;
        }
        
        ZipEntry ze = (ZipEntry) firstObject;
        // Dispatch depends on the transform's interface: a StreamTransform works on the two entry
        // streams, and anything else is cast to FileTransform and given temp files.
        if (this.usedTransform instanceof StreamTransform)
            patchStream (ze, dze, name, (StreamTransform) usedTransform);
        else
            patchFile (ze, dze, name, (FileTransform) usedTransform);
        
        return true;
    }
    
    
    private void copyEntry(ZipFile in, ZipEntry entry, String name) throws IOException {
        // Directories and empty entries get a header only; an entry whose size is unknown (-1)
        // takes the stream path.
        if (entry.isDirectory() || entry.getSize() == 0) {
            justCreateEntry (name, entry.getTime());
        } 
        else {
            InputStream istream = null;
            try {
                istream = Zip.getEntryInputStream (in, entry);
                createAndWriteEntry (name, entry.getTime(), istream);
            }
            finally {
                IO.closeStream (istream);
            }
        }
    }
    
    private void justCreateEntry(String name, long time) throws IOException {
        ZipEntry ze = new ZipEntry (name);
        Zip.makeEmptyEntry (ze);
        ze.setTime (time);
        try {
            versionZip.putNextEntry (ze);
        } 
        finally {
            versionZip.closeEntry();
        }
    }
    
    /**
     * For STORED, ZipOutputStream requires size and CRC-32 before putNextEntry, so the whole
     * content is read into memory first and both are computed from it. DEFLATED entries stream
     * straight through.
     */
    private void createAndWriteEntry(String name, long time, InputStream istream) throws IOException {
        ZipEntry entry = new ZipEntry (name);
        entry.setTime (time);
        try {
            if (this.method == ZipOutputStream.STORED) {

                // A 5000-byte entry, for example, is read as 2048, 2048 and 904 bytes, each chunk
                // added to both the buffer and the CRC.
                final int size = 2048;
                ByteArrayOutputStream baos = new ByteArrayOutputStream (size);
                CRC32 crc32 = new CRC32();
                byte[] buf = new byte [size];
                for (int c; (c = istream.read (buf)) >= 0; ) {
                    baos.write (buf, 0, c);
                    crc32.update (buf, 0, c);
                }
                entry.setMethod (ZipOutputStream.STORED);
                entry.setCrc (crc32.getValue());
                entry.setSize (baos.size());
                versionZip.putNextEntry (entry);
                baos.writeTo (versionZip);
            }
            else {
                versionZip.putNextEntry (entry);
                IO.copyStream (istream, versionZip);
            }
        } 
        finally {
            versionZip.closeEntry();
        }
    }

    /**
     * Exact copies are reported as replace and other transforms as patch. Under STORED, the
     * transform output is collected in a byte array so that size and CRC can be set before the
     * header; otherwise the output goes straight into the entry.
     */
    private void patchStream (ZipEntry ze, ZipEntry dze, String name, StreamTransform usedTransform) throws IOException {
        InputStream istream = null;
        InputStream disstream = null;
        ZipEntry vze = new ZipEntry (name);
        vze.setTime (dze.getTime());
        try {
            if (usedTransform instanceof StreamExactCopy)
                reporter.replace (0, name, ze.getSize());
            else
                reporter.patch (0, name, ze.getSize());

            istream = Zip.getEntryInputStream (referenceZip, ze);
            disstream = Zip.getEntryInputStream (diffZip, dze);
            if (this.method == ZipOutputStream.STORED) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream (2048);
                usedTransform.applyTo (istream, disstream, baos);
                byte[] packed = baos.toByteArray();
                vze.setMethod (ZipOutputStream.STORED);
                vze.setSize (packed.length);
                CRC32 crc32 = new CRC32();
                crc32.update (packed);
                vze.setCrc (crc32.getValue());
                versionZip.putNextEntry (vze);
                versionZip.write (packed);
            } 
            else {
                versionZip.putNextEntry (vze);
                usedTransform.applyTo (istream, disstream, versionZip);
            }
            
            if (usedTransform instanceof StreamExactCopy)
                reporter.replace (1, name, ze.getSize());
            else
                reporter.patch (1, name, ze.getSize());

        } 
        finally {
            // The entry is closed before the input streams, on success and on failure alike.
            versionZip.closeEntry();
            IO.closeStream (disstream);
            IO.closeStream (istream);
        }
    }

    /**
     * Writes both entries to temp files, runs the file transform into a third temp file, then
     * copies that file into the output with the diff entry's time. The reader is closed in the
     * finally before the temp files are deleted.
     */
    private void patchFile (ZipEntry ze, ZipEntry dze, String name, FileTransform usedTransform) throws IOException {
        File reference = IO.createTempFile ("ZipPatchEngineReference");
        File diff = IO.createTempFile ("ZipPatchEngineDiff");
        File output = IO.createTempFile ("ZipPatchEngineVersion");
        BufferedInputStream bis = null;
        try {
            if (usedTransform instanceof FileExactCopy)
                reporter.replace (0, name, ze.getSize());
            else
                reporter.patch (0, name, ze.getSize());

            // The diff entry's content is written into the diff temp file. The transform
            // receives both files as they are.
            dumpToFile (reference, Zip.getEntryInputStream (referenceZip, ze));
            // dumpToFile also closes the entry stream it is given, so the stream is not held here.
            dumpToFile (diff, Zip.getEntryInputStream (diffZip, dze));
            usedTransform.applyTo (reference, diff, output);
            
            // A transform that produced no output file is reported with phase 2 and raised as an
            // IOException, which still runs the cleanup below.
            if (! output.exists()) {
                if (usedTransform instanceof FileExactCopy)
                    reporter.replace (2, name, ze.getSize());
                else
                    reporter.patch (2, name, ze.getSize());
                throw new IOException ("PatchEngine: temporary patch file error");
            }
            
            bis = new BufferedInputStream (new FileInputStream (output));
            createAndWriteEntry (name, dze.getTime(), bis);
            
            if (usedTransform instanceof FileExactCopy)
                reporter.replace (1, name, ze.getSize());
            else
                reporter.patch (1, name, ze.getSize());
        }
        finally {
            IO.closeStream (bis);
            IO.deleteFile (output);
            IO.deleteFile (diff);
            IO.deleteFile (reference);
        }
    }

    /**
     * Copies the stream into the file and closes both the file and the given stream in every case,
     * so callers pass a freshly opened stream and do not close it themselves.
     */
    private void dumpToFile (File f, InputStream istream) throws IOException {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream (new FileOutputStream (f));
            IO.copyStream (istream, bos);
        }
        finally {
            IO.closeStream (bos);
            IO.closeStream (istream);
        }
    }
}
