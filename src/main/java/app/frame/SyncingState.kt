package app.frame

/**
 * A project's Google Drive sync state (PreviewView imports the type as
 * model.ProjectGDriveSyncState). [SyncingState] is the one that means "a sync is running now":
 * SyncDriveService and the editor leave such a project alone. A queued or failed project is not
 * syncing, so the sync job still takes it.
 */
sealed class ProjectGDriveSyncState

/** Nothing pending: never synced, or the last sync finished. */
object SyncIdle : ProjectGDriveSyncState()

/** Waiting in SyncDriveService's queue. */
object SyncingQueued : ProjectGDriveSyncState()

/** A sync of this project is running. */
object SyncingState : ProjectGDriveSyncState()

/** The last sync failed with [error]. */
class SyncingError(val error: Throwable) : ProjectGDriveSyncState()

