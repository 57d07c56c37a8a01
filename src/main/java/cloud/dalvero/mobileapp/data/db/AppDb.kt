/*
 * Room database at schema version 1, holding only the photo_queue table and exposing it through
 * PhotoQueueDao.
 */
package cloud.dalvero.mobileapp.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [PhotoQueueItem::class], version = 1, exportSchema = true)
abstract class AppDb : RoomDatabase() {
    abstract fun photoQueue(): PhotoQueueDao
}
