/*
 * Declares an annotation that can only be placed on other annotation classes and carries a byte
 * array.
 */
package ai.bellalin.core

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.ANNOTATION_CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class EncodedPayload(val v: ByteArray = [])
