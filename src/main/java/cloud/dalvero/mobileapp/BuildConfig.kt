package cloud.dalvero.mobileapp

/** Údaje o sestavení (Maven build nemá generátor BuildConfig). */
object BuildConfig {
    const val VERSION_NAME = "0.3.0"
}
