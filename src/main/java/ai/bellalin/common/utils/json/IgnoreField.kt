/*
 * Declares a marker annotation that is kept at runtime and allowed on fields, properties and
 * constructor parameters, so reflection can find it.
 */
package ai.bellalin.common.utils.json

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreField
