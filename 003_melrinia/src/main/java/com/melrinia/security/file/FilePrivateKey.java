/*
 * Abstract PrivateKey subtype for file-held keys; it declares no members.
 */
package com.melrinia.security.file;

import com.melrinia.security.PrivateKey;

public abstract class FilePrivateKey extends PrivateKey {

}
