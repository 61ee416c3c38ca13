package com.melrinia.util;

import com.melrinia.net.protocol.IBTPRequestHeader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads records with a separate reader when the request has a BIC parameter.
 */
class GetOpersRequest extends DocumentListReader {
    
    /**
     * The request and stream are handed to DocumentListReader.
     */
    public GetOpersRequest(IBTPRequestHeader req, InputStream in) {
        
        super(req, in);
    }
    
    @Override
    public ServiceRequest3 readRecords() throws IOException {
        
        ServiceRequest3 result;
        
        // When no BIC parameter is present, the default reader is used.
        if (request.get("BIC") == null) 
            result = super.readRecords();
        else
            result = readRecordsWithBic();
        
        return(result);
    }
}
