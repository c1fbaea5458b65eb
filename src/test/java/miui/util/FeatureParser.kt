package miui.util

/** Test-only: the MIUI device's feature flags, which MiuiStepSource reads through reflection. */
object FeatureParser {
    val features = mutableMapOf<String, Boolean>()

    @JvmStatic
    fun getBoolean(name: String, defaultValue: Boolean): Boolean = features[name] ?: defaultValue
}
