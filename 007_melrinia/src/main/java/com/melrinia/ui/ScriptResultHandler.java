/*
 * Puts each JSObject passed to handle into a shared blocking queue, then counts down a latch,
 * releasing any thread awaiting it. The count-down runs even when put is interrupted.
 */
package com.melrinia.ui;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

import netscape.javascript.JSObject;

class ScriptResultHandler implements JsCallback
{
	public void handle(JSObject param)
	{
        try
        {
			queue.put(param);
		}
        catch (InterruptedException e)
        {
		}
        latch.countDown();
	}

	ScriptResultHandler(JsHttpTransport httpRequestContext, BlockingQueue queue, CountDownLatch latch)
	{
		this.context = httpRequestContext;
		this.queue = queue;
		this.latch = latch;
	}

	final CountDownLatch latch;
	final BlockingQueue queue;
	final JsHttpTransport context;
}
