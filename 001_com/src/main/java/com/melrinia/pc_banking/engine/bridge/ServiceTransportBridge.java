/*
 * Forwards REST service requests parsed from JSON to a shared ServiceProcessor and wraps the
 * outcome in a ServiceResponse that echoes the final URL. The response carries either the result
 * or, with the error flag set, the exception message.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.services.rest.ServiceProcessor;
import com.melrinia.sinker.services.rest.ServiceRequest;
import com.melrinia.sinker.services.rest.ServiceResponse;

import java.io.IOException;

@Bridge(threadsCount = 10)
public class ServiceTransportBridge {
    private static final String PROTECTED_SERVICE_PREFIX = "protected/services/";
    private final ServiceProcessor processor = new ServiceProcessor();

    @BridgeMethod
    public ServiceResponse doRequest(String data) throws IOException {
        ServiceResponse serviceResponse = new ServiceResponse();
        ServiceRequest request =
                OfflineUtils.parseObject(data, ServiceRequest.class);
        String url = prepareUrl(request.getUrl());
        request.setUrl(url);
        serviceResponse.setUrl(url);
        Object response;
        try {
            response = processor.process(request);
        } catch (Exception e) {
            serviceResponse.setError(true);
            response = e.getMessage();
        }
        serviceResponse.setData(response);
        return serviceResponse;
    }

    private String prepareUrl(String url) {
        // 19 is the prefix length, so protected/services/accounts becomes accounts; other URLs
        // pass through unchanged.
        if (url.startsWith(PROTECTED_SERVICE_PREFIX)) {
            return url.substring(19);
        }
        return url;
    }
}
