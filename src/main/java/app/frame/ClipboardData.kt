package app.frame

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * Pixels picked up for pasting: [bitmap] is placed over [bounds] (project pixels). With
 * [isReplacing] it holds the whole layer, which the paste replaces; otherwise it holds the
 * selected pixels only.
 */
class ClipboardData(val bitmap: Bitmap, val bounds: RectF, val isReplacing: Boolean)
