/*
 * Keeps one jpcsc Context, plus an established flag, shared by every card from the finder. Each
 * operation first establishes the context if needed. When a call fails, releaseContext drops the
 * context, builds a new one, and the call is tried once more. Failures to establish or release are
 * swallowed and show only through the flag.
 */
package com.melrinia.security.scard;

import com.linuxnet.jpcsc.Card;
import com.linuxnet.jpcsc.Context;
import com.linuxnet.jpcsc.PCSC;
import com.linuxnet.jpcsc.State;

/**
 * Обёртка контекста PC/SC
 */
final class PcscContext {

    private final Context context = new Context();

    private boolean established;

    public PcscContext() {}

    /**
     * Список подключенных к системе считывателей.
     * При ошибке возвращается пустой массив.
     */
    public final String[] listReaders() {
        // Stays empty when the context cannot be established or both listing attempts fail.
        String[] ss = new String[0];
        if (establishContext()) {
            try {
                ss = context.ListReaders();
            } catch (final Exception e) {
                // releaseContext returns true only if the new context was established.
                if (releaseContext()) {
                    try {
                        ss = context.ListReaders();
                    } catch (final Exception e2) {
                    }
                }
            }
        }
        return ss;
    }

    public final boolean getStatusChange(final State[] states) {
        // With a timeout of 0, the states are filled with the current reader status without
        // waiting for a change.
        return context.GetStatusChange(0, states);
    }

    /**
     * Соединение с картой
     * @param ReaderName название считывателя
     */
    public final Card connect(final String ReaderName) {
        Card card;
        establishContext();
        try {
            card = context.Connect(ReaderName, PCSC.SHARE_SHARED, PCSC.PROTOCOL_ANY);
            // Status probes the new handle, so a stale context fails here and leads to the retry
            // below.
            card.Status();
        } catch (Exception e) {
            // при ошибке контекст пересоздаётся и соединение повторяется
            releaseContext();
            // This second Connect is not guarded: its exception reaches the caller.
            card = context.Connect(ReaderName, PCSC.SHARE_SHARED, PCSC.PROTOCOL_ANY);
        }
        return card;
    }

    private boolean establishContext() {
        if (!established) {
            try {
                context.EstablishContext(PCSC.SCOPE_SYSTEM, null, null);
                established = true;
            } catch (final Exception e) {
            }
        }
        return established;
    }

    private boolean releaseContext() {
        if (established) {
            // The flag is cleared before releasing, so a new context is attempted even if
            // ReleaseContext throws.
            established = false;
            try {
                context.ReleaseContext();
            } catch(final Exception e) {
            }
        }
        return establishContext();
    }
}
