package com.melrinia.sinker;

import com.melrinia.sinker.SyncOptions;

/**
 * Runs one synchronization of target with options; service is kept but not used in run.
 */
class SyncTask implements Runnable
{
  final SyncItem target;
  final SyncOptions options;
  final SyncService service;
  
  SyncTask(SyncService service, SyncItem target, SyncOptions options)
  {
    this.service = service;
    this.target = target;
    this.options = options;
  }
    
  @Override
  public void run() { Synchronizer.sync(target, options); }
}
