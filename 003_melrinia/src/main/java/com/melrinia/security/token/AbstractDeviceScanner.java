/*
 * Polls a device list and tells the listener which devices appeared or disappeared, by comparing
 * each snapshot with the one before it. startScan needs a listener set first. It empties the
 * previous snapshot and replaces any running Timer with one that calls doWork every period.
 * stopScan stops the timer, clears the listener and resets the storage helper.
 */
package com.melrinia.security.token;

/**
 * Абстрактный планировщик сигналов, который позволяет контролировать
 * подключение новых и отключение уже подключенных устройств.
 */
public abstract class AbstractDeviceScanner {
	
	private Timer timer;
	protected DeviceStatusListener listener;
	/**
	 * Snapshot from the last scan. doWork reads it, so startScan must set it before any scan runs.
	 */
	protected Device[] prevList;
	
	AbstractDeviceScanner() {
	}

	protected abstract Device[] listConnectedDevices();
	
	/**
	 * Запустить сканирование состояний устройств с заданным периодом
	 * @param periodMillis - период сканирования.
	 */
	public void startScan(long periodMillis) {
		if (this.listener == null) {
			throw new IllegalStateException("listener not set");
		}
		// An empty baseline makes the next scan report every present device as connected.
		this.prevList = new Device[0];
		
		// On the first start, the scan runs at once instead of waiting one period.
		if (timer == null) {
			doWork();
		}
		
		// The old timer is stopped and joined before it is replaced, so two timers never call
		// doWork at once.
		if (timer != null) {
			timer.interrupt();
			try {
				timer.join();
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		
		timer = new Timer(
			new TimerListener() {
				@Override
				public void timerFired(TimerEvent event) {
					doWork();
				}
			},
			periodMillis, true);
	}

	/**
	 * Установить слушателя состояний устройств.
	 * @param listener - слушатель состояний устройств.
	 */
	public void setListener(DeviceStatusListener listener) {
		this.listener = listener;
	}
	
	public DeviceStatusListener getListener() {
		return this.listener;
	}

	/**
	 * Остановить сканирование устройств.
	 */
	public void stopScan() {
		if (timer != null) {
			timer.interrupt();
			try {
				timer.join();
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		timer = null;
		listener = null;
		DeviceStorageHelper.reset();
	}
	
	final void doWork() {
		
		Device[] curList = listConnectedDevices();
		
		int prevCount = prevList.length;
		int curCount = curList.length;
		
		for (int i = 0; i < prevCount; i++) {
			int j = 0;
			for (; j < curCount; j++) {
				// Devices match only by reference, so an equal but distinct object counts as a
				// different device.
				if (prevList[i] == curList[j]) {
					break;
				}
			}
			// Example: previous [A,B] and current [B,C] report A as disconnected here and C as
			// connected below.
			if (j == curCount) {
				listener.deviceStatusChangedEvent(prevList[i], false);
			}
		}
		
		for (int i = 0; i < curCount; i++) {
			int j = 0;
			for (; j < prevCount; j++) {
				if (curList[i] == prevList[j]) {
					break;
				}
			}
			if (j == prevCount) {
				listener.deviceStatusChangedEvent(curList[i], true);
			}
		}
		
		prevList = curList;
	}
}
