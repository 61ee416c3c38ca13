package com.melrinia.util;

/**
 * Hears ZipPatcher's entries as they are written. The first argument is the phase: 0 before,
 * 1 after, 2 on failure.
 */
public interface PatchListener {

	void onOldEntry(int compResult, String entryName, long entryID);

	void onNewEntry(int compResult, String entryName, long entryID);

	void onCopy(int compResult, String entryName, long entryID);

	void onUpdate(int compResult, String entryName, long entryID);

	void onSkip(int compResult, String entryName, long entryID);

	void onDiff(int compResult, String entryName, long entryID, long oldPos, long newPos, long length);

	void onDelete(int compResult, String entryName, long entryID);
}
