/*
 * Lists the config kinds, each mapped to the string used as its storage key.
 */
package ai.bellalin.common.core.configs

enum class ConfigTypes(val value : String) {
    TYPE_CRASH("crash"), TYPE_ROOT("root"), TYPE_SIGNALS("signals"), TYPE_TELEMETRY("telemetry"), TYPE_RENDER("renderingModule"), TYPE_MEDIATION_CLIENT("client"), TYPE_MEDIATION_SERVER("mediationConfig"), TYPE_WRAP_CONFIG("wrapAds")
}
