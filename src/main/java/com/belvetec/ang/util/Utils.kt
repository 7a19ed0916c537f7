/*
 * Base64-encodes text, and decodes with the MIME decoder, which skips line breaks.
 */
package com.belvetec.ang.util

import java.util.Base64

object Utils {
    fun encode(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

    fun decode(text: String): String = String(Base64.getMimeDecoder().decode(text.trim()))
}
