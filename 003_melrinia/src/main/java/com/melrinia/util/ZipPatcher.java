package com.melrinia.util;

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

/**
 * Builds an output zip from a reference archive and a version archive. Entries are paired by name,
 * and each pair is copied, skipped, merged or binary-patched according to the handler its path
 * resolves to.
 */
public class ZipPatcher implements EntryProcessor {
   private SortedMerger patchContext;
   private ZipFile oldZip = null;
   private ZipFile newZip = null;
   private ZipOutputStream outZip = null;
   private PathResolver resolver;
   private LogMerger logSink;
   private ReservedMarker lastHandler;
   private boolean verbose = true;
   private PatchListener progressListener = new NoOpListener();
   private int compressionMethod = 8;

   public void setProgressListener(PatchListener listener) {
      this.progressListener = listener;
   }

   /**
    * This works only after construction, because outZip is created in the constructor.
    */
   public void setCompressionLevel(int level) {
      this.outZip.setLevel(level);
   }

   /**
    * The method is also kept in a field, because the write paths check it to decide whether to
    * buffer for a stored entry.
    */
   public void setCompressionMethod(int method) {
      this.outZip.setMethod(method);
      this.compressionMethod = method;
   }

   public void setVerbose(boolean flag) {
      this.verbose = flag;
   }

   /**
    * Both archives are opened and fully enumerated here, so the entry counts are valid right after
    * construction. The output stream starts with the default method value 8.
    */
   public ZipPatcher(File reference, File version, File output) throws IOException {
      this.logSink = new LogMerger();
      this.lastHandler = this.logSink;
      this.resolver = new PathResolver(this.logSink);
      this.resolver.register("-", new NoOpCallback());
      this.resolver.register("jjd", new JjdHandler());
      this.patchContext = new SortedMerger(new NameComparator(), new PatchMerger(this.resolver));
      this.oldZip = new ZipFile(reference);
      // The reference entries feed the left side of the merger, and the version entries feed the
      // right side.
      ZipUtils.forEachEntry(this.oldZip, this.patchContext.getLeft());
      this.newZip = new ZipFile(version);
      ZipUtils.forEachEntry(this.newZip, this.patchContext.getRight());
      this.outZip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
      this.outZip.setMethod(this.compressionMethod);
   }

   public int getOldEntryCount() {
      return this.patchContext.getLeft().size();
   }

   public int getNewEntryCount() {
      return this.patchContext.getRight().size();
   }

   /**
    * Walks both sorted entry lists and calls back into copyUnchanged, copyNew or patchEntry for
    * each name.
    */
   public void execute() throws IOException {
      this.patchContext.merge(this);
   }

   /**
    * Clears the entry lists and then closes the output before the inputs. Close failures are
    * ignored.
    */
   public void close() {
      this.patchContext.getLeft().clear();
      this.patchContext.getRight().clear();
      IoUtils.closeQuietly(this.outZip);
      ZipUtils.closeQuietly(this.newZip);
      ZipUtils.closeQuietly(this.oldZip);
   }

   @Override
   public String getEntryName(Object entry) {
      return ((ZipEntry)entry).getName();
   }

   @Override
   public String getTargetName(Object entry) {
      return this.resolver.resolveName(((ZipEntry)entry).getName());
   }

   /**
    * The entry is taken from the reference archive. The listener hears phase 0 before the write
    * and phase 1 after it.
    */
   @Override
   public boolean copyUnchanged(Object entry, String path) throws IOException {
      ZipEntry zipEntry = (ZipEntry)entry;
      this.progressListener.onOldEntry(0, path, zipEntry.getSize());
      this.copyEntry(this.oldZip, zipEntry, path);
      this.progressListener.onOldEntry(1, path, zipEntry.getSize());
      return true;
   }

   /**
    * Entries present only in the version archive. The resolved handler is kept in lastHandler.
    */
   @Override
   public boolean copyNew(Object entry, String path) throws IOException {
      ZipEntry zipEntry = (ZipEntry)entry;
      this.lastHandler = this.resolver.resolve(zipEntry.getName());
      if (this.lastHandler instanceof NoOpCallback) {
         // entries mapped to the skip handler are left out of the output
         this.progressListener.onSkip(0, path, zipEntry.getSize());
         if (zipEntry.isDirectory()) {
            // A skipped directory sets the merger's prefix to its path.
            this.patchContext.setPrefix(path);
         }

         this.progressListener.onSkip(1, path, zipEntry.getSize());
         return true;
      } else {
         this.progressListener.onNewEntry(0, path, zipEntry.getSize());
         this.copyEntry(this.newZip, zipEntry, path);
         this.progressListener.onNewEntry(1, path, zipEntry.getSize());
         return true;
      }
   }

   @Override
   public boolean patchEntry(Object oldEntry, Object newEntry, String path) throws IOException {
      ZipEntry newZipEntry = (ZipEntry)newEntry;
      this.lastHandler = this.resolver.resolve(newZipEntry.getName());
      if (this.lastHandler instanceof NoOpCallback) {
         this.progressListener.onSkip(0, path, newZipEntry.getSize());
         if (newZipEntry.isDirectory()) {
            this.patchContext.setPrefix(path);
         }

         this.progressListener.onSkip(1, path, newZipEntry.getSize());
         return true;
      } else if (newZipEntry.isDirectory()) {
         this.progressListener.onCopy(0, path, newZipEntry.getSize());
         this.writeDirectoryEntry(path, newZipEntry.getTime());
         this.progressListener.onCopy(1, path, newZipEntry.getSize());
         return true;
      } else {
         ZipEntry oldZipEntry = (ZipEntry)oldEntry;
         if (this.lastHandler instanceof StreamMerger) {
            this.writePatchedEntry(oldZipEntry, newZipEntry, path, (StreamMerger)this.lastHandler);
         } else {
            // Any handler that is neither skip nor StreamMerger must be a Copier, or this cast
            // throws ClassCastException.
            this.applyBinaryPatch(oldZipEntry, newZipEntry, path, (Copier)this.lastHandler);
         }

         return true;
      }
   }

   private void copyEntry(ZipFile zipFile, ZipEntry entry, String name) throws IOException {
      // Zero-length entries are written as bare entries, just like directories.
      if (!entry.isDirectory() && entry.getSize() != 0L) {
         InputStream entryStream = null;

         try {
            entryStream = ZipUtils.openEntryStream(zipFile, entry);
            this.writeStreamEntry(name, entry.getTime(), entryStream);
         } finally {
            IoUtils.closeQuietly(entryStream);
         }
      } else {
         this.writeDirectoryEntry(name, entry.getTime());
      }

   }

   /**
    * Metadata is cleared so that no size, CRC or method is carried over from the source. Only the
    * time is set.
    */
   private void writeDirectoryEntry(String path, long time) throws IOException {
      ZipEntry dirEntry = new ZipEntry(path);
      ZipUtils.clearEntryMetadata(dirEntry);
      dirEntry.setTime(time);

      try {
         this.outZip.putNextEntry(dirEntry);
      } finally {
         // The entry is closed in finally, so a failed putNextEntry still leaves the stream ready
         // for the next entry.
         this.outZip.closeEntry();
      }

   }

   private void writeStreamEntry(String path, long time, InputStream source) throws IOException {
      ZipEntry outEntry = new ZipEntry(path);
      outEntry.setTime(time);

      try {
         // Method 0 (STORED) requires the size and CRC to be set before putNextEntry. The whole
         // entry is therefore buffered in memory first.
         if (this.compressionMethod == 0) {
            // stored entries need their size and CRC before the entry is written
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);
            CRC32 checksum = new CRC32();
            byte[] data = new byte[2048];

            int read;
            while((read = source.read(data)) >= 0) {
               buffer.write(data, 0, read);
               checksum.update(data, 0, read);
            }

            outEntry.setMethod(0);
            outEntry.setCrc(checksum.getValue());
            outEntry.setSize(buffer.size());
            this.outZip.putNextEntry(outEntry);
            buffer.writeTo(this.outZip);
         } else {
            this.outZip.putNextEntry(outEntry);
            IoUtils.copy(source, this.outZip);
         }
      } finally {
         this.outZip.closeEntry();
      }

   }

   /**
    * Merges the reference and version streams into one output entry. LogMerger reports as a merge,
    * and any other merger reports as a patch.
    */
   private void writePatchedEntry(ZipEntry referenceEntry, ZipEntry versionEntry, String path, StreamMerger merger) throws IOException {
      InputStream oldStream = null;
      InputStream newStream = null;
      ZipEntry targetEntry = new ZipEntry(path);
      targetEntry.setTime(versionEntry.getTime());

      try {
         if (merger instanceof LogMerger) {
            this.progressListener.onCopy(0, path, referenceEntry.getSize());
         } else {
            this.progressListener.onUpdate(0, path, referenceEntry.getSize());
         }

         oldStream = ZipUtils.openEntryStream(this.oldZip, referenceEntry);
         newStream = ZipUtils.openEntryStream(this.newZip, versionEntry);
         // When entries are stored, the merge output is buffered in memory, because its length and
         // CRC are known only once the merge has finished.
         if (this.compressionMethod == 0) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);
            merger.merge(oldStream, newStream, buffer);
            byte[] content = buffer.toByteArray();
            targetEntry.setMethod(0);
            targetEntry.setSize((long)content.length);
            CRC32 checksum = new CRC32();
            checksum.update(content);
            targetEntry.setCrc(checksum.getValue());
            this.outZip.putNextEntry(targetEntry);
            this.outZip.write(content);
         } else {
            this.outZip.putNextEntry(targetEntry);
            merger.merge(oldStream, newStream, this.outZip);
         }

         if (merger instanceof LogMerger) {
            this.progressListener.onCopy(1, path, referenceEntry.getSize());
         } else {
            this.progressListener.onUpdate(1, path, referenceEntry.getSize());
         }
      } finally {
         // The entry is closed before the input streams, even on failure.
         this.outZip.closeEntry();
         IoUtils.closeQuietly(newStream);
         IoUtils.closeQuietly(oldStream);
      }

   }

   /**
    * Runs a file-based patcher through three temp files. The copier receives the reference file,
    * the diff file and the version file, and the version file is then read back into the output
    * entry.
    */
   private void applyBinaryPatch(ZipEntry referenceEntry, ZipEntry versionEntry, String path, Copier patcher) throws IOException {
      File referenceFile = IoUtils.createTempFile("ZipPatchEngineReference");
      File diffFile = IoUtils.createTempFile("ZipPatchEngineDiff");
      File versionFile = IoUtils.createTempFile("ZipPatchEngineVersion");
      BufferedInputStream versionStream = null;

      try {
         if (patcher instanceof FileCopier2) {
            this.progressListener.onCopy(0, path, referenceEntry.getSize());
         } else {
            this.progressListener.onUpdate(0, path, referenceEntry.getSize());
         }

         this.writeToFile(referenceFile, ZipUtils.openEntryStream(this.oldZip, referenceEntry));
         this.writeToFile(versionFile, ZipUtils.openEntryStream(this.newZip, versionEntry));
         patcher.copy(referenceFile, diffFile, versionFile);
         // A missing version file is reported as phase 2 (failure) before the exception is thrown.
         if (!versionFile.exists()) {
            if (patcher instanceof FileCopier2) {
               this.progressListener.onCopy(2, path, referenceEntry.getSize());
            } else {
               this.progressListener.onUpdate(2, path, referenceEntry.getSize());
            }

            throw new IOException("PatchEngine: temporary patch file error");
         }

         versionStream = new BufferedInputStream(new FileInputStream(versionFile));
         this.writeStreamEntry(path, versionEntry.getTime(), versionStream);
         if (patcher instanceof FileCopier2) {
            this.progressListener.onCopy(1, path, referenceEntry.getSize());
         } else {
            this.progressListener.onUpdate(1, path, referenceEntry.getSize());
         }
      } finally {
         IoUtils.closeQuietly(versionStream);
         // All temp files are deleted whether or not the patch succeeded.
         IoUtils.deleteQuietly(versionFile);
         IoUtils.deleteQuietly(diffFile);
         IoUtils.deleteQuietly(referenceFile);
      }

   }

   /**
    * Closes both the output and the source stream. Callers pass a freshly opened entry stream that
    * this method owns.
    */
   private void writeToFile(File file, InputStream source) throws IOException {
      BufferedOutputStream output = null;

      try {
         output = new BufferedOutputStream(new FileOutputStream(file));
         IoUtils.copy(source, output);
      } finally {
         IoUtils.closeQuietly(output);
         IoUtils.closeQuietly(source);
      }

   }
}
