package com.melrinia.sinker.sync;

import com.melrinia.util.PatchListener;
import com.melrinia.util.ZipPatcher;

/**
 * Turns ZipPatcher callbacks into percent progress for one stage, shown as "stage/count N%".
 */
class SyncProgressListener implements PatchListener
{
	final UpdateWorker worker;

	private boolean firstPass;
	private int stageIndex = 0, stageCount = 0;
	private int totalSteps = 0, doneSteps = 0, lastPercent = 0;
	private int errorCount = 0;

	public SyncProgressListener(UpdateWorker worker, ZipPatcher zipPatcher,
			int stageIndex, int stageCount)
	{
		this.worker = worker;

		// The larger archive sets the starting total; entries present only in the smaller one
		// (compResult 0) are added as they come.
		firstPass = true;

		this.stageIndex = stageIndex;
		this.stageCount = stageCount;

		totalSteps = zipPatcher.getOldEntryCount();
		if (zipPatcher.getNewEntryCount() > totalSteps)
		{
			totalSteps = zipPatcher.getNewEntryCount();
			firstPass = false;
		}
	}

	public int getErrorCount()
	{
		return errorCount;
	}

	@Override
	public void onOldEntry(int compResult, String entryName, long entryID)
	{
		// Counted only when the new archive is the larger one, so each entry adds to the total
		// once.
		if (!firstPass && compResult == 0)
			++totalSteps;
		reportProgress(compResult);
	}

	@Override
	public void onNewEntry(int compResult, String entryName, long entryID)
	{
		if (firstPass && compResult == 0)
			++totalSteps;
		reportProgress(compResult);
	}

	@Override
	public void onCopy(int compResult, String entryName, long entryID)
	{
		reportProgress(compResult);
	}

	@Override
	public void onUpdate(int compResult, String entryName, long entryID)
	{
		reportProgress(compResult);
	}

	@Override
	public void onSkip(int compResult, String entryName, long entryID)
	{
	}

	@Override
	public void onDiff(int compResult, String entryName, long entryID,
			long oldPos, long newPos, long length)
	{
	}

	@Override
	public void onDelete(int compResult, String entryName, long entryID)
	{
		reportProgress(compResult);
	}

	private void reportProgress(int compResult)
	{
		// Only results 1 and 2 count as done steps; 2 also counts as an error.
		if (compResult == 1
				|| compResult == 2)
		{
			++doneSteps;
			// Example: 3 of 40 steps gives 7%; the status is sent only when the whole percent
			// changes.
			int percent = (int) ((float) doneSteps / totalSteps * 100.0f);
			if (percent != lastPercent)
			{
				worker.changeStatus(null, stageIndex + "/" + stageCount + " "
						+ percent + "%");
				lastPercent = percent;
			}

			if (compResult == 2)
				++errorCount;
		}
	}
}
