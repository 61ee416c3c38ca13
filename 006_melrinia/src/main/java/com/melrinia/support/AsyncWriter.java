/*
 * Runnable whose run step hands the stored name and target channel, together with 8192, to the
 * shared Registry's pipe call.
 */
package com.melrinia.support;

class AsyncWriter implements Runnable
{
	final String name;
	final Channel target;
	final Channel source;

	AsyncWriter( Channel source, String name, Channel target)
  { this.source = source;
    this.name = name;
    this.target = target;
  }

  public void run()
  { Registry.instance().pipe( 8192, name, target);
  }
}
