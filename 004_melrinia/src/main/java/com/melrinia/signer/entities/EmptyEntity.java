/*
 * Package-private class that declares no fields or methods of its own.
 */
package com.melrinia.signer.entities;

class EmptyEntity {
}
