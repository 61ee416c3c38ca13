/*
 * Writes a Properties payload in properties text format through AbstractCompressedWriter, tagged
 * with content type properties; the object passed in must be a Properties.
 */
package com.melrinia.util;

import java.io.OutputStream;
import java.util.Properties;

class PropertiesSerializer extends AbstractCompressedWriter
{
    public PropertiesSerializer(ServiceRequest3 request, ServiceResponse response)
    {
        super(request, response);
        this.contentType = "properties";
    }

    @Override
    protected void writePayload(OutputStream stream, Object object)
    {
        Properties properties = (Properties) object;
        properties.save(stream, "");
    }
}
