/*
 * Tests the in-app update path against a release published on the local server. The check compares
 * the release's versionCode with the build's, and the download is verified against the published
 * SHA-256. Installing goes through a FileProvider content URI once the app may install packages.
 * The last test calls QuaroTiaUpdater.download directly with a bad checksum.
 */
package com.quarotia.admin

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule val rule = createAppRule()

    /**
     * A temp file whose text serves as the APK bytes, so downloads can be compared by content.
     */
    private val apk = File.createTempFile("release", ".apk").apply { writeText("release 0.4.3"); deleteOnExit() }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Resets the server, publishes the release with the given versionCode, then opens Settings.
     */
    private fun settingsWithRelease(versionCode: Int): stubs.CloudStub {
        val stub = TestCloud.sheet()
        stub.publishRelease(apk, versionCode, "0.4.3", "Faster sync")
        launch()
        rule.openTab("Settings")
        return stub
    }

    @Test
    fun aNewerReleaseIsOfferedAndAnEqualOneIsNot() {
        // 43 must be higher than this build's VERSION_CODE for the update to be offered.
        val stub = settingsWithRelease(43)
        click("Check for updates")
        rule.waitForText("Update 0.4.3 is available")
        rule.onNodeWithText("Faster sync").assertExists()
        // Republishes with the build's own VERSION_CODE, because an equal version is not an
        // update.
        stub.publishRelease(apk, BuildConfig.VERSION_CODE, "0.4.2", "")
        click("Check for updates")
        rule.waitForText("You have the latest published version")
        rule.onNodeWithText("Download & install").assertDoesNotExist()
    }

    @Test
    fun aVerifiedDownloadIsOfferedAndInstalledThroughTheFileProvider() {
        settingsWithRelease(43)
        click("Check for updates")
        rule.waitForText("Update 0.4.3 is available")
        click("Download & install")
        // Without the right to install packages, the app opens that setting first.
        rule.waitForText("Allow this app to install updates, then tap Install")
        val application = shadowOf(context as Application)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, application.nextStartedActivity.action)
        // The file was already downloaded before the permission prompt, with the published bytes.
        assertEquals("release 0.4.3", QuaroTiaUpdater.downloadedFile()!!.readText())

        // Grants the install right, so the Install tap goes on to the installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        click("Install")
        val installer = application.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer.action to installer.type)
        assertEquals("content" to "com.quarotia.admin.updates", installer.data!!.scheme to installer.data!!.authority)
        // The installer gets read access to the content URI.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("release 0.4.3", context.contentResolver.openInputStream(installer.data!!)!!.reader().readText())
    }

    @Test
    fun aWrongChecksumFailsAndLeavesNoFile() {
        val stub = TestCloud.sheet()
        stub.publishRelease(apk, 43, "0.4.3", "")
        // A checksum of "00" can never equal a 64-character SHA-256 hex digest, so the download
        // must fail.
        val release = QuaroTiaRelease(43, "0.4.3", "${stub.baseUrl}/app.apk", "00", "", false)
        val result = QuaroTiaUpdater.download(context, release)
        assertEquals("The downloaded update failed its SHA-256 check", result.exceptionOrNull()?.message)
        // orEmpty covers a missing updates folder, where listFiles returns null, as well as an
        // empty one.
        assertTrue(File(context.cacheDir, "updates").listFiles().orEmpty().isEmpty())
    }
}
