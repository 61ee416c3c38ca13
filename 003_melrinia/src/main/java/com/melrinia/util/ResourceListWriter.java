package com.melrinia.util;

/**
 * Stream writer whose type is "entity".
 */
class ResourceListWriter extends AbstractContentWriter {

    public ResourceListWriter(ServiceRequest3 context, ServiceResponse response) {
        super(context, response);
        contentType = "entity";
    }

}
