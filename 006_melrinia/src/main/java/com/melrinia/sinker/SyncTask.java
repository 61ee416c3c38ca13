package com.melrinia.sinker;

import com.melrinia.util.ResultHandler;

/**
 * Runs one synchronization of config, reporting to resultHandler; service is kept but not used in run.
 */
class SyncTask implements Runnable
{
  final SyncConfig config;
  final ResultHandler resultHandler;
  final SynchronizeCommand service;
  
  SyncTask(SynchronizeCommand service, SyncConfig config, ResultHandler resultHandler)
  {
    this.service = service;
    this.config = config;
    this.resultHandler = resultHandler;
  }
    
  @Override
  public void run() { Synchronizer.runSync(config, resultHandler); }
}
