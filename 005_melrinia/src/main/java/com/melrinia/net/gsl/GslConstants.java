/*
 * Frame sizes for the secure streams: a 2-byte length, up to 32764 payload bytes and a 4-byte MAC,
 * 32770 bytes in all.
 */
package com.melrinia.net.gsl;

interface GslConstants
{
	int MAC_LENGTH = 4;
	int LENGTH_FIELD_SIZE = 2;
	int MAX_PAYLOAD_SIZE = 32764;
	int BUFFER_SIZE = 32770;
}
