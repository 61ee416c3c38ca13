package com.melrinia.util;

/**
 * Hears ZipPatcher's entries as they are written. The first argument is the phase: 0 before,
 * 1 after, 2 on failure.
 */
public interface PatchListener {

	void onOldEntry(int phase, String entryName, long entrySize);

	void onNewEntry(int phase, String entryName, long entrySize);

	void onCopy(int phase, String entryName, long entrySize);

	void onUpdate(int phase, String entryName, long entrySize);

	void onSkip(int phase, String entryName, long entrySize);

	void onDiff(int phase, String entryName, long entrySize, long oldPos, long newPos, long length);

	void onDelete(int phase, String entryName, long entrySize);
}
