package ai.bellalin.common.utils

sealed class BellalinAdConstants {
    object AdFetchErrorMessages : BellalinAdConstants() {

        const val STATUS_NOT_FOUND = "BellalinAdRequestStatus not found"
        /**
         * Same text as INVALID_BELLALIN_AD_TYPE, so the message alone does not distinguish the two.
         */
        const val INVALID_WRAP_AD_TYPE = "AdResponse is not of type BellalinAdResponse"
        const val INVALID_BELLALIN_AD_TYPE = "AdResponse is not of type BellalinAdResponse"
    }
}
