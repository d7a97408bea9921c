/*
 * A source-only meta-annotation for annotation classes, carrying a byte array that defaults to
 * empty.
 */
package ai.bellalin.common.utils

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.ANNOTATION_CLASS)
annotation class ByteDef(val v: ByteArray = byteArrayOf())
