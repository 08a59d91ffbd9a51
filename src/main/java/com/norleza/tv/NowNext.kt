/*
 * Holds two optional strings, now and next; either may be null.
 */
package com.norleza.tv

data class NowNext(val now: String?, val next: String?)
