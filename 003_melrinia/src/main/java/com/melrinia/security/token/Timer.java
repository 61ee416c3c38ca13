package com.melrinia.security.token;

/**
 * Класс таймер, посылающий сигналы с заданным интервалом. 
 * Как в момент старта, так и в момент останова, срабатывание таймера производится не ранее заданного таймаута.
 * После завершения создания объекта необходимо вызвать метод start(), в случае, если таймер сконструирован
 * конструктором без интервала.
 */
public final class Timer extends Thread {
	TimerListener listener;
	private boolean interrupt;
	long time;
	long interval = 0;

	/**
	 * Конструктор.
	 * @param listener объект, в котором определена функция, на которой сработает таймер.
	 */
	public Timer(TimerListener listener) {
		// Not started; set an interval and call start(), since interval 0 means no pause between
		// calls.
		this(listener, 0, false);
	}
	/**
	 * Конструктор с заданным интервалом таймера.
	 * @param listener объект, в котором определена функция, на которой сработает таймер.
	 */
	public Timer(TimerListener listener, long interval) {
		this(listener, interval, true);
	}
	/**
	 * Конструктор с заданным интервалом таймера.
	 * @param listener объект, в котором определена функция, на которой сработает таймер.
	 * @param isStart если true, таймер запускается сразу, иначе таймер должен быть запущен дополнительно через start();
	 */
	public Timer(TimerListener listener, long interval, boolean isStart) {
		this.listener = listener;
		this.interval = interval;
		interrupt = false;
		time = System.currentTimeMillis();
		setName(getClass().toString());
		setDaemon(true);
		setPriority(Thread.MIN_PRIORITY);
		if (isStart)
			start(); 
	}
	
	public long getInterval() {
		return interval;
	}
	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	/**
	 * The flag is set as well so the loop ends even if the interrupt arrives while the listener
	 * runs and its status gets cleared.
	 */
	public void interrupt() {
		super.interrupt();
		interrupt = true;
	}
	public void run() {
		while(!interrupt) {
			try {
				// Sleeps before firing, so the first call comes one interval after start; a
				// changed interval applies from the next cycle.
				Thread.sleep(interval);
				listener.timerFired(new TimerEvent(this, interval));
			} catch (InterruptedException e) {
				interrupt = true;
				return;
			}		
		}
	}	
}
