package com.melrinia.sinker;

import com.melrinia.util.ResultHandler;

/**
 * Runs one synchronization of target with options; service is kept but not used in run.
 */
class SyncTask implements Runnable
{
  final SyncConfig target;
  final ResultHandler options;
  final SynchronizeCommand service;
  
  SyncTask(SynchronizeCommand service, SyncConfig target, ResultHandler options)
  {
    this.service = service;
    this.target = target;
    this.options = options;
  }
    
  @Override
  public void run() { Synchronizer.runSync(target, options); }
}
