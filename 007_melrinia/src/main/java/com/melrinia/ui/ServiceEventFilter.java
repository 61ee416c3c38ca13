/*
 * Subscription that forwards an event to its ServiceListener only when the EventChecker accepts
 * the path and context.
 */
package com.melrinia.ui;

class ServiceEventFilter extends EventRegistration {
  final ServiceListener listener;
  final EventChecker filter;

  ServiceEventFilter(EventChecker eventFilter, String subscrPath, String[] evts, String[] impl, ServiceListener handler) {
    super(subscrPath, evts, impl);
    filter = eventFilter;
    listener = handler;
  }

  @Override
  public void handleEvent(String path, DialogContext ctx) {
    // Rejected events are dropped without reaching the listener.
    if (!filter.accepts(path, ctx, 512))
      return;
    listener.handleEvent(path, ctx);
  }
}
