package com.melrinia.util;

/**
 * Writes a resource's bytes (GET_RESOURCES, GET_STRUCT_REF) as an "entity".
 */
class ResourceListWriter extends AbstractContentWriter {

	public ResourceListWriter(ServiceRequest3 request, ServiceResponse response) {
		super(request, response);
		contentType = "entity";
	}
}
