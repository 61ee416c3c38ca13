package com.melrinia.pc_banking.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.pc_banking.engine.bridge.IJsCaller;
import com.melrinia.pc_banking.engine.bridge.JsOfflineBridge;
import com.melrinia.pc_banking.engine.bridge.SinkerTransportBridge;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Faults found by sending the page's requests through Handler's request map (HandlerDocumentTest's setup), each
 * checked where the request meets it.
 */
class HandlerRequestJoinTest {
    @TempDir
    Path dir;

    /** Runs in the working folder: the page's meta names the payment's number, so a save checks it is unique. */
    public static void main(String[] args) throws Exception {
        try {
            HandlerDocumentTest.start();
            SinkerTransportBridge sinker = new SinkerTransportBridge();
            HandlerDocumentTest.storeClientCard();
            JsBridgeProxy.setInstance(new JsOfflineBridge(new IJsCaller() {
                public String callJsFunction(String function, Object... a) {
                    return function.equals("getDefinition") ? HandlerDocumentTest.PAYMENT
                            : "{\"NUMBER\":\"${NUM_DOC}\",\"DATE\":\"${DATE_DOC}\"}";
                }

                public String callAsyncJsFunction(String function, Object... a) {
                    throw new UnsupportedOperationException(function);
                }
            }));
            System.out.println("RESULT " + HandlerDocumentTest.save(sinker).getHeader() + " "
                    + HandlerDocumentTest.save(sinker).getHeader());
            Handler.down();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    void sameNumberIsRefusedThroughTheNumberMatcher() throws Exception {
        // the uniqueness query hands its com.jeeves.IMatcher to the query's match condition
        String out = HandlerDocumentTest.runChild(dir, HandlerRequestJoinTest.class);
        assertTrue(out.contains("RESULT {code=0} {code=6, msg=DocumentAlreadyExists 7}"), out);
    }
}
