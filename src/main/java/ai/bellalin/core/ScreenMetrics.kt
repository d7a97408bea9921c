package ai.bellalin.core

/**
 * Container for screen width, height, and density values.
 *
 * @property width screen width
 * @property height screen height
 * @property density screen density
 */
class ScreenMetrics(@JvmField val width: Int, @JvmField val height: Int, @JvmField val density: Float) {
    fun getWidth(): Int {
        return width
    }

    fun getHeight(): Int {
        return height
    }

    fun getDensity(): Float {
        return density
    }
}
