package com.melrinia.pc_banking.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class HandlerRequestTest {

    /**
     * The page asks the local engine for the current time (GET_TIME, millis=true) through Handler's
     * request map; an unknown request ID is refused.
     */
    @Test
    void localTimeRequestIsAnsweredAndUnknownIdRefused() throws Exception {
        Handler handler = new Handler();
        Properties p = new Properties();
        p.setProperty("millis", "true");
        long before = System.currentTimeMillis();
        Response response = handler.doRequest(new Request(null, "GET_TIME", p, null));

        assertEquals("GET_TIME", response.uid);
        Date answered = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS XXX").parse((String) response.data);
        assertTrue(answered.getTime() >= before && answered.getTime() <= System.currentTimeMillis());

        assertThrows(SinkerException.class,
                () -> handler.doRequest(new Request(null, "NO_SUCH_REQUEST", new Properties(), null)));
    }
}
