/*
 * Converts between ARGB colour ints and hex text. Formatting drops the alpha byte only when it is
 * FF, and parsing six digits adds FF back, so format followed by parse returns the same int.
 */
package com.sylador.pixelmotion.view.colordialog

/**
 * Colours as hex text: "#RRGGBB" when opaque, else "#AARRGGBB". parse takes either form, with or
 * without the '#'.
 */
object HexColorCodec {
    fun format(color: Int): String {
        // ushr ignores the sign bit: 0xFF336699 shifted right by 24 gives 0xFF, so the text is
        // "#336699".
        return if (color ushr 24 == 0xFF) String.format("#%06X", color and 0xFFFFFF)
        else String.format("#%08X", color)
    }

    /** @throws IllegalArgumentException when the text is not 6 or 8 hex digits. */
    fun parse(text: String): Int {
        val digits = text.trim().removePrefix("#")
        if ((digits.length != 6 && digits.length != 8) || !digits.all { Character.digit(it, 16) >= 0 }) {
            throw IllegalArgumentException("Not a hex colour: $text")
        }
        // Parsed as Long because 8 digits above 7FFFFFFF do not fit a signed Int; toInt keeps the
        // low 32 bits.
        val value = digits.toLong(16).toInt()
        return if (digits.length == 6) value or (0xFF shl 24) else value
    }
}
