/*
 * Defines compile-time string keys in two groups: consent keys (GDPR, US privacy, do-not-sell) and
 * extras keys (age, gender, segments, experiments).
 */
package ai.bellalin.sdk

object BellalinConstants {
  const val CONSENT_GDPR_PUB = "gdpr_consent_available"

  const val CONSENT_GDPR_CONSENT = "gdpr_consent"

  const val CONSENT_GDPR = "gdpr"

  const val CONSENT_US_PRIVACY = "us_privacy"

  const val CONSENT_DO_NOT_SELL = "do_not_sell"

  // Bellalin string constants
  const val EXTRAS_AGE = "age"
  const val EXTRAS_GENDER = "gender"
  const val EXTRAS_SEGMENTS = "segments"
  const val EXTRAS_EXPERIMENTS = "experiments"
}
