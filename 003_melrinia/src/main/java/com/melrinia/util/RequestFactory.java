/*
 * Reads a request header from the stream, reduces its service name to a base name, and picks a
 * Request subclass for it; the typed subclasses get the same stream to read the rest of the body.
 */
package com.melrinia.util;

import com.melrinia.net.protocol.IBTPRequestHeader;

import java.io.IOException;
import java.io.InputStream;

class RequestFactory
{
    public static Request createRequest(InputStream data)
        throws IOException
    {
        IBTPRequestHeader request = new IBTPRequestHeader();
        request.parseFrom(data);

        String serviceName = request.getServiceName();
        // Keeps only the text after the last character with code 47; if there is none, lastIndexOf
        // gives -1 and the whole name stays.
        serviceName = serviceName.substring(serviceName.lastIndexOf(47) + 1);
        // One alias lookup, made before the name comparisons; a mapped name is not looked up
        // again.
        if(Request.SERVICE_ALIASES.containsKey(serviceName))
            serviceName = (String)Request.SERVICE_ALIASES.get(serviceName);

        Request result;
        // All comparisons ignore case and the first match wins; AttachmentRequest serves two
        // groups, and unmatched names get a plain Request built from the header alone, without the
        // stream.
        if(serviceName.equalsIgnoreCase("CREATE_VIP") || serviceName.equalsIgnoreCase("CREATE_OBR") || serviceName.equalsIgnoreCase("GET_EQUARING_OPERS") || serviceName.equalsIgnoreCase("GET_AQUIRING_OPERS") || serviceName.equalsIgnoreCase("GET_CREDIT_OPERS") || serviceName.equalsIgnoreCase("GET_DEPOSIT_OPERS") || serviceName.equalsIgnoreCase("GET_CC_SALDO") || serviceName.equalsIgnoreCase("GET_CC_OPERS") || serviceName.equalsIgnoreCase("GET_SKS_OPERS"))
            result = new GetOpersRequest(request, data);
        else
        if(serviceName.equalsIgnoreCase("SAVE_ATTACH"))
            result = new AttachmentRequest(request, data);
        else
        if(serviceName.equalsIgnoreCase("STORE_PROFILE") || serviceName.equalsIgnoreCase("STORE_OFFLINE_PROFILE") || serviceName.equalsIgnoreCase("S_TEST_OPEN_KEY") || serviceName.equalsIgnoreCase("S_TEST_KEY"))
            result = new StoreProfileRequest(request, data);
        else
        if(serviceName.equalsIgnoreCase("SAVE_TOPIC") || serviceName.equalsIgnoreCase("S_SAVE_RECORD") || serviceName.equalsIgnoreCase("END_KEY_SESSION") || serviceName.equalsIgnoreCase("S_DISTANCE_CHANGE_KEY"))
            result = new SaveTopicRequest(request, data);
        else
        if(serviceName.equalsIgnoreCase("SAVE_DOC") || serviceName.equalsIgnoreCase("SAVE_RECIPIENT"))
            result = new DocumentReader(request, data);
        else
        if(serviceName.equalsIgnoreCase("DEL_DOC") || serviceName.equalsIgnoreCase("SIGN_DOC"))
            result = new DocumentListReader(request, data);
        else
        if(serviceName.equalsIgnoreCase("TRANSACTION"))
            result = new ItemListLoader(request, data);
        else
        if(serviceName.equalsIgnoreCase("SYNCHRONIZE") || serviceName.equalsIgnoreCase("CHECK_FOR_UPDATE") || serviceName.equalsIgnoreCase("DOWNLOAD_UPDATE"))
            result = new AttachmentRequest(request, data);
        else
            result = new Request(request);
        return result;
    }

    /**
     * The only factory method is static, so no instance is needed to use it.
     */
    public RequestFactory()
    {
    }
}
