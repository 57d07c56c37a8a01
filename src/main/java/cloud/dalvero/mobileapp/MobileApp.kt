package cloud.dalvero.mobileapp

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import cloud.dalvero.mobileapp.data.Prefs
import cloud.dalvero.mobileapp.data.api.ApiClient
import cloud.dalvero.mobileapp.data.db.AppDb
import cloud.dalvero.mobileapp.work.UploadWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/** Jednoduchý service-locator pro databázi, nastavení a API klienta. */
class MobileApp : Application(), Configuration.Provider {

    /**
     * db, prefs and api are assigned only in onCreate, and reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var db: AppDb
        private set
    lateinit var prefs: Prefs
        private set
    lateinit var api: ApiClient
        private set

    override fun onCreate() {
        super.onCreate()
        // Without a migration path, a schema version change drops and recreates the tables, so
        // stored rows are lost instead of the app failing to open.
        db = Room.databaseBuilder(this, AppDb::class.java, "bmrc-mobileapp.db")
            .fallbackToDestructiveMigration()
            .build()
        prefs = Prefs(this)
        // Each provider call blocks its thread until the first stored value arrives, so a changed
        // address or token applies without rebuilding the client.
        api = ApiClient(
            baseUrlProvider = { runBlocking { prefs.baseUrl.first() } },
            tokenProvider = { runBlocking { prefs.token.first() } },
        )
    }

    /** WorkManager se spouští až při prvním použití (bez initializeru v manifestu). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /** Předá frontu k odeslání na pozadí; nahradit = zrušit běh ve frontě a začít hned, jinak se nový běh zařadí za něj. */
    fun scheduleUpload(nahradit: Boolean) =
        UploadWorker.enqueue(this, if (nahradit) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.APPEND_OR_REPLACE)

    /** Adresář pro fotky v soukromém sandboxu appky. */
    fun photoDir(): File = File(filesDir, "fotky").apply { mkdirs() }
}
