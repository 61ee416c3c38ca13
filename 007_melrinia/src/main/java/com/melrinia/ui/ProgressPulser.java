/*
 * Thread that moves a progress bar's value back and forth between its minimum and maximum, one
 * step per delay in milliseconds. It stops when requestStop is called or the bar is hidden, then
 * fills the bar to its maximum.
 */
package com.melrinia.ui;

import javax.swing.JProgressBar;

public class ProgressPulser extends Thread{

    final DialogController owner;
	protected JProgressBar progressBar;
	
	protected long delay;
	
	protected boolean stopRequested=false;


	public ProgressPulser(DialogController owner, JProgressBar progressBar,
			int delay) {
		super();
        this.owner = owner;
		this.progressBar = progressBar;
		this.delay = delay;		
	}


	public void run(){
		try
		{
			int curPos=0;
			boolean fwd=true;
			while(!(stopRequested)){
				curPos+=(fwd)?1:-1;
				// The direction flips on reaching either bound, so the value sweeps up to the
				// maximum, back down to the minimum, and so on.
				if((progressBar.getMinimum() == curPos) || 
						(progressBar.getMaximum() == curPos)){
					fwd=!fwd;
				}
				progressBar.setValue(curPos);
				sleep(delay);
				if(!progressBar.isVisible()) requestStop();
			}
            progressBar.setValue(progressBar.getMaximum());
		}
		catch(InterruptedException e){
			e.printStackTrace();
		}
	}


	public void requestStop(){
		stopRequested=true;
	}
}
