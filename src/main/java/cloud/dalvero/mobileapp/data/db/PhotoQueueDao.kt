/*
 * Reads and writes the photo upload queue: items are inserted, pending ones (CEKA or CHYBA) are
 * fetched oldest first, and their state is updated or the row deleted by id.
 */
package cloud.dalvero.mobileapp.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PhotoQueueDao {
    @Insert
    suspend fun insert(item: PhotoQueueItem): Long

    @Query("SELECT * FROM photo_queue ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<PhotoQueueItem>>

    /**
     * CHYBA rows are returned alongside CEKA, so failed items are picked up again; ODESILA rows
     * are not returned.
     */
    @Query("SELECT * FROM photo_queue WHERE state IN ('CEKA','CHYBA') ORDER BY createdAt ASC")
    suspend fun pending(): List<PhotoQueueItem>

    /**
     * Unlike pending(), this count includes ODESILA rows, and only ODESLANO rows are left out.
     */
    @Query("SELECT COUNT(*) FROM photo_queue WHERE state IN ('CEKA','ODESILA','CHYBA')")
    fun observePendingCount(): Flow<Int>

    /**
     * All four columns are overwritten together, so callers must pass the current attempts, error
     * and remoteId; passing null clears error or remoteId.
     */
    @Query("UPDATE photo_queue SET state = :state, attempts = :attempts, lastError = :error, remoteId = :remoteId WHERE id = :id")
    suspend fun updateState(id: Long, state: UploadState, attempts: Int, error: String?, remoteId: String?)

    /** Kolik fotek tohoto dokladu je ve frontě (i odeslaných). */
    @Query("SELECT COUNT(*) FROM photo_queue WHERE dokladId = :dokladId")
    suspend fun fotekTotoDokladu(dokladId: String): Int

    @Query("DELETE FROM photo_queue WHERE id = :id")
    suspend fun delete(id: Long)
}
