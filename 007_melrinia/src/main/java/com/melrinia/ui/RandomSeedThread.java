/*
 * Seeds the shared random generator from the owner's seed off the Swing thread; only if that
 * succeeds does it queue SeedCompletionTask on the event thread, then load resources and start the
 * application here.
 */
package com.melrinia.ui;

import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.RandomSource;

import javax.swing.SwingUtilities;

class RandomSeedThread extends Thread
{
  final StartupController owner;

  RandomSeedThread(StartupController owner)
  {
    this.owner=owner;
  }

  public void run()
  {
    RandomSource rs=CryptoFactory.getInstance().getRndGenerator();
    try
    {
          rs.setSeed(owner.seed);
    }catch(RuntimeException e)
    {
       return;
    }
                                    
    SwingUtilities.invokeLater(new SeedCompletionTask(this));
    owner.loadResources();
    owner.startApplication();
  }

}
