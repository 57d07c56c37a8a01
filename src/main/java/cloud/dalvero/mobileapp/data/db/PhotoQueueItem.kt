/*
 * Each row is one queued photo file tied to a document. It starts in CEKA with zero attempts, and
 * the default id of 0 lets Room assign the real id on insert.
 */
package cloud.dalvero.mobileapp.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "photo_queue")
data class PhotoQueueItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val dokladId: String,
    val dokladCislo: String,
    val filePath: String,
    val note: String = "",
    val abraUserId: String = "",
    val abraUserName: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val state: UploadState = UploadState.CEKA,
    val attempts: Int = 0,
    val lastError: String? = null,
    val remoteId: String? = null
)
