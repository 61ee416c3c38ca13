/*
 * Turns PatchEngine Reporter callbacks into a percentage for one stage and pushes it to the
 * UpdateWorker as "stage/count N%". It also counts callbacks reporting result 2 as errors. The
 * step total starts from the larger of the engine's original and diff file counts. It grows on
 * copy callbacks with result 0 from the side not used as the base. Delete and diff callbacks are
 * ignored.
 */
package com.melrinia.sinker.sync;

import com.melrinia.patch.report.Reporter;
import com.melrinia.patch.zip.PatchEngine;

/**
 * Turns PatchEngine callbacks into percent progress for one stage, shown as "stage/count N%".
 */
class SyncProgressListener implements Reporter
{
	final UpdateWorker worker;

	private boolean firstPass;
	private int stageIndex = 0, stageCount = 0;
	private int totalSteps = 0, doneSteps = 0, lastPercent = 0;
	private int errorCount = 0;

	public SyncProgressListener(UpdateWorker worker, PatchEngine zipPatcher,
			int stageIndex, int stageCount)
	{
		this.worker = worker;

		firstPass = true;

		this.stageIndex = stageIndex;
		this.stageCount = stageCount;

		// The larger count becomes the base, with ties going to the original count. firstPass
		// records which count was used, and that decides whether copyNew or copyExisting adds
		// steps.
		totalSteps = zipPatcher.getOriginalFileNumber();
		if (zipPatcher.getDiffFileNumber() > totalSteps)
		{
			totalSteps = zipPatcher.getDiffFileNumber();
			firstPass = false;
		}
	}

	public int getErrorCount()
	{
		return errorCount;
	}

	@Override
	public void copyExisting(int compResult, String entryName, long entryID)
	{
		if (!firstPass && compResult == 0)
			++totalSteps;
		reportProgress(compResult);
	}

	@Override
	public void copyNew(int compResult, String entryName, long entryID)
	{
		if (firstPass && compResult == 0)
			++totalSteps;
		reportProgress(compResult);
	}

	@Override
	public void replace(int compResult, String entryName, long entryID)
	{
		reportProgress(compResult);
	}

	@Override
	public void patch(int compResult, String entryName, long entryID)
	{
		reportProgress(compResult);
	}

	@Override
	public void delete(int compResult, String entryName, long entryID)
	{
	}

	@Override
	public void diff(int compResult, String entryName, long entryID,
			long oldPos, long newPos, long length)
	{
	}

	@Override
	public void compare(int compResult, String entryName, long entryID)
	{
		reportProgress(compResult);
	}

	private void reportProgress(int compResult)
	{
		if (compResult == 1
				|| compResult == 2)
		{
			++doneSteps;
			// The float division comes before truncation, so 3 done of 8 gives 37.5, cast to 37.
			// Status is sent only when this integer changes.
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
