/*
 * Wraps one PC/SC context to list smart-card readers, wait on reader state changes and open shared
 * card connections. The context is set up lazily on first use. When a call on it fails, the
 * context is released, set up again and the call is retried once. The contextEstablished flag
 * records whether the context is currently live.
 */
package com.melrinia.security.gost;

import com.linuxnet.jpcsc.Card;
import com.linuxnet.jpcsc.Context;
import com.linuxnet.jpcsc.PCSC;
import com.linuxnet.jpcsc.State;

class CardReaderManager {

  private final Context context;
  /**
   * Set only after EstablishContext succeeds, and cleared before ReleaseContext, so a failed
   * release still leads to a fresh setup.
   */
  private boolean contextEstablished;

  public CardReaderManager() {
    this.context = new Context();
  }

  public String[] listReaders() throws Exception {
    String[] result = new String[ 0 ];
    if( establishContext() ) {
      try {
        result = context.ListReaders();
      } catch( Exception e ) {
        // Retries once with a new context; if that also fails the error is swallowed and the empty
        // array is returned.
        if( resetContext() ) {
          try {
            result = context.ListReaders();
          } catch( Exception e2 ) {
            // ignore
          }
        }
      }
    }
    return result;
  }

  /**
   * Relies on the context having been set up by an earlier listReaders or connect call.
   */
  public boolean getStatusChange( int timeout, State[] states ) {
    return context.GetStatusChange( timeout, states );
  }

  /**
   * The result of establishContext is ignored here; if the first connect or its Status probe
   * throws, the context is reset and a second connect is made, and any exception from that one
   * reaches the caller.
   */
  public Card connect( String readerName ) throws Exception {
    Card result = null;
    establishContext();
    try {
      result = context.Connect( readerName, PCSC.SHARE_SHARED, PCSC.PROTOCOL_ANY );
      // Query the card status to check the connection; on failure reconnect with a fresh context.
      result.Status();
    } catch( Exception cause ) {
      resetContext();
      result = context.Connect( readerName, PCSC.SHARE_SHARED, PCSC.PROTOCOL_ANY );
    }
    return result;
  }

  private boolean establishContext() {
    if( !contextEstablished ) {
      try {
        context.EstablishContext( PCSC.SCOPE_SYSTEM, null, null );
        contextEstablished = true;
      } catch( Exception e ) {
        // ignore
      }
    }
    return contextEstablished;
  }

  private boolean resetContext() {
    if( contextEstablished ) {
      contextEstablished = false;
      try {
        context.ReleaseContext();
      } catch( Exception e ) {
        // ignore
      }
    }
    return establishContext();
  }
}
