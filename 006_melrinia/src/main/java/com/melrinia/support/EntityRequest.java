package com.melrinia.support;

/**
 * Stream writer whose type is "entity".
 */
class EntityRequest extends StreamValueWriter {

    public EntityRequest(RequestContext context, Response response) {
        super(context, response);
        type = "entity";
    }

}
