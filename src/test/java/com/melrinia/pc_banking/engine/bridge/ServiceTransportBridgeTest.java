package com.melrinia.pc_banking.engine.bridge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.sinker.services.rest.ServiceResponse;

import org.junit.jupiter.api.Test;

/**
 * The page calls the local @Path services (found through ServiceLoader) by URL through its service bridge: the
 * protected prefix is cut, the most specific method answers, and a URL no service takes comes back as an error.
 */
class ServiceTransportBridgeTest {

    @Test
    void pageRequestReachesTheServiceOfItsUrl() throws Exception {
        ServiceTransportBridge bridge = new ServiceTransportBridge();
        long before = System.currentTimeMillis();

        ServiceResponse millis = bridge.doRequest("{\"url\":\"protected/services/datetime/millis\",\"httpMethod\":\"get\"}");
        assertFalse(millis.isError(), String.valueOf(millis.getData()));
        long answered = Long.parseLong((String) millis.getData());
        assertTrue(answered >= before && answered <= System.currentTimeMillis());

        ServiceResponse now = bridge.doRequest("{\"url\":\"protected/services/datetime\",\"httpMethod\":\"GET\"}");
        assertFalse(now.isError(), String.valueOf(now.getData()));
        assertTrue(((String) now.getData()).matches("\\d\\d\\.\\d\\d\\.\\d{4}.*"), (String) now.getData());

        assertTrue(bridge.doRequest("{\"url\":\"protected/services/nowhere\",\"httpMethod\":\"GET\"}").isError());
    }
}
