/*
 * Names each config kind with the string used as its storage key and key prefix.
 */
package ai.bellalin.core

enum class ConfigType(val value: String) {

    TYPE_ROOT("root"),
    TYPE_SIGNALS("signals"),
    TYPE_RENDER("rendering"),
    TYPE_MEDIATION_CLIENT("primeAds"),
    TYPE_MEDIATION_SERVER("primeMediation"),
    TYPE_WRAP_CONFIG("wrapAds"),
    TYPE_ANALYTICS("analytics")
}
