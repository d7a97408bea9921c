/*
 * Unchecked exception carrying the BellalinAdRequestStatus that explains why an ad fetch failed.
 */
package ai.bellalin.common.ads.exceptions

import ai.bellalin.ads.BellalinAdRequestStatus

class AdFetchFailureException(val status: BellalinAdRequestStatus) : RuntimeException()
