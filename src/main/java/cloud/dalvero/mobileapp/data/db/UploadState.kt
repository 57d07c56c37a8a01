/*
 * Room stores these constants by name, and the DAO queries match those names literally, so
 * renaming one breaks them.
 */
package cloud.dalvero.mobileapp.data.db

enum class UploadState { CEKA, ODESILA, ODESLANO, CHYBA }
