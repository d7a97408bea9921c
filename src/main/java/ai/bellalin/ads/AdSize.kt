/*
 * Holds a mutable ad width and height, each annotated as at least 1; that bound is a lint hint,
 * not checked at runtime.
 */
package ai.bellalin.ads

import androidx.annotation.IntRange

class AdSize(
    @IntRange(from = 1) var width: Int,
    @IntRange(from = 1) var height: Int
)
