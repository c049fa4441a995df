package app.util

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.RevisionList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * The signed-in Google account's Drive: the Drive v3 client for the app's appDataFolder, built for
 * the account of Google Sign-In, plus the listings the trash and revision dialogs show.
 * The Drive server is the one at [driveRootUrl] (the system property [DRIVE_URL_PROPERTY], else
 * Google's).
 */
object GoogleDriveAuth {
    const val DRIVE_URL_PROPERTY = "pixelmotion.drive.url"
    private const val GOOGLE_DRIVE_URL = "https://www.googleapis.com/"
    private const val FILE_FIELDS = "nextPageToken, files(id, name, appProperties, trashed, modifiedTime, thumbnailLink)"

    fun driveRootUrl(): String {
        val url = System.getProperty(DRIVE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: GOOGLE_DRIVE_URL
        return if (url.endsWith("/")) url else "$url/"
    }

    /** The Drive client for the signed-in account, or null when nobody is signed in. */
    fun getDriveService(context: Context): Drive? {
        val account = GoogleSignIn.getLastSignedInAccount(context) ?: return null
        return Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance()) { request ->
            request.headers.authorization = "Bearer " + account.email
        }
            .setRootUrl(driveRootUrl())
            .setApplicationName("PixelMotion")
            .build()
    }

    /** Signs out and withdraws the app's access to the account's Drive. */
    fun revokeAccess(context: Context) {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        GoogleSignIn.getClient(context, options).revokeAccess()
    }

    /** The trashed files of the app's appDataFolder, all pages. */
    suspend fun listAppDataFiles(drive: Drive): List<File> = withContext(Dispatchers.IO) {
        val result = ArrayList<File>()
        var pageToken: String? = null
        do {
            val page = drive.files().list()
                .setSpaces("appDataFolder")
                .setQ("trashed=true")
                .setFields(FILE_FIELDS)
                .setPageToken(pageToken)
                .execute()
            page.files?.let { result.addAll(it) }
            pageToken = page.nextPageToken
        } while (pageToken != null)
        result
    }

    /** The revisions of the Drive file [fileId], oldest first, or null when they can't be listed. */
    suspend fun listRevisions(drive: Drive, fileId: String): RevisionList? = withContext(Dispatchers.IO) {
        try {
            drive.revisions().list(fileId).setFields("revisions(id, modifiedTime, size)").execute()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
