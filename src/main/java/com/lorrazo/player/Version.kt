/*
 * Returns the same fixed version label each time it is read.
 */
package com.lorrazo.player

val VERSION: String get() = "v0.5"
