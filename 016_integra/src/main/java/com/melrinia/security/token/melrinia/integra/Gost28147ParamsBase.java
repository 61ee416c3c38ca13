/*
 * Adds no members; Gost28147Params and SboxParams each build from any subclass's convert() result.
 */
package com.melrinia.security.token.melrinia.integra;

abstract class Gost28147ParamsBase extends ConvertibleParams {
}
