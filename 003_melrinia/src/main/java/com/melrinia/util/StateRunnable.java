package com.melrinia.util;

/**
 * Базовый класс задания с отслеживаемым состоянием
 */
public abstract class StateRunnable implements Runnable
{
	static final int STATE_NEW = 0;
	static final int STATE_READY = 1;
	static final int STATE_RUNNING = 2;
	static final int STATE_FINISHED = 3;
	
	//состояние задания
	int state;
	long waitTime;
	long startTime;
	final Object lock = new Object();
	
	public StateRunnable()
	{
		state = STATE_NEW;
		startTime = 0;
	}
	
	@Override
	public abstract void run();

	/**
	 * Переводит задание в завершённое состояние.
	 * @return true, если до этого задание было готово
	 */
	public boolean takeIfReady()
	{
		synchronized (lock)
		{
			// The check and the change to finished happen under one lock, so only one caller can
			// get true for a ready task.
			boolean readyFlag = (state == STATE_READY);
			state = STATE_FINISHED;
			return readyFlag;
		}
	}
}
