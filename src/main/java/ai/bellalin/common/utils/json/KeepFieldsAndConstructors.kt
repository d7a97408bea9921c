/*
 * Declares a marker annotation that is kept at runtime and allowed only on classes, so reflection
 * can detect it.
 */
package ai.bellalin.common.utils.json

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class KeepFieldsAndConstructors
