/*
 * Adds no members; Dstu4145Params builds from any subclass through its convert() result.
 */
package com.melrinia.security.token.melrinia.integra;

abstract class Dstu4145ParamsBase extends ConvertibleParams {
}
