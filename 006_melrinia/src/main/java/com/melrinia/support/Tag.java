package com.melrinia.support;

/**
 * Маркерный интерфейс.
 */
interface Tag {
}
