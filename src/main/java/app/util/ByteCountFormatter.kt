package app.util

import java.util.Locale

object ByteCountFormatter {
    /**
     * Human-readable size: [si] counts in powers of 1000 (kB, MB, ...), otherwise in powers of
     * 1024 (KiB, MiB, ...). Below one unit the plain byte count is shown, e.g. "999 B".
     */
    fun formatBytes(bytes: Long, si: Boolean): String {
        val unit = if (si) 1000 else 1024
        val absBytes = if (bytes == Long.MIN_VALUE) Long.MAX_VALUE else Math.abs(bytes)
        if (absBytes < unit) return "$bytes B"
        var exp = (Math.log(absBytes.toDouble()) / Math.log(unit.toDouble())).toInt()
        // Rounding can give "1000.0 kB"; move such values to the next unit.
        if (exp < 6 && absBytes >= Math.pow(unit.toDouble(), exp.toDouble()) * (unit - 0.05)) exp++
        val prefix = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), prefix)
    }
}
