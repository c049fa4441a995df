/*
 * Drives the settings screen under Robolectric as a user reaches it, from the project list's menu.
 * It checks the editor switches, the Plus purchase, the promo code, the rewarded ad and the link
 * preferences. Every test must call openSettings first, because it sets activity and fragment and
 * waits for the product details before any option dialog opens. Purchases come from BillingClient,
 * whose held-purchase list is static. A test that fills that list does so before openSettings, and
 * the @After hook empties it. Results are read back from PurchasesViewModel, PMApp's config and
 * the Plus preference summary.
 */
package com.sylador.pixelmotion.start

import android.app.Application
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import app.di.ServiceLocator
import app.settings.SettingsFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.editor.EditorActivity
import com.sylador.pixelmotion.activity.preferences.PreferencesActivity
import com.sylador.pixelmotion.activity.projectlist.ProjectListActivity
import com.sylador.pixelmotion.activity.projectlist.view.PreviewView
import com.sylador.pixelmotion.start.StartTestSupport.allViews
import com.sylador.pixelmotion.start.StartTestSupport.makeProject
import com.sylador.pixelmotion.start.StartTestSupport.nextStarted
import com.sylador.pixelmotion.view.framespanel.FramePanel
import com.sylador.pixelmotion.view.paintview.PaintView
import java.io.File
import com.sylador.pixelmotion.dialog.purchase.PurchasesViewModel
import com.sylador.pixelmotion.start.StartTestSupport.screenshot
import com.sylador.pixelmotion.start.StartTestSupport.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings from the project list, the Plus purchase, the promo code, the rewarded ad. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsPurchasesTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val config get() = PMApp.getInstance().config
    /**
     * Set only by openSettings; touching activity, fragment or pref() before calling it fails with
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: PreferencesActivity
    private lateinit var fragment: SettingsFragment

    @After
    fun storeHoldsNothing() {
        // The held purchases sit in a static list inside BillingClient and outlast each test;
        // emptying it here keeps the purchase set by aPurchaseHeldByTheStoreUnlocks from unlocking
        // whichever test runs next.
        BillingClient.setStandInPurchasesForTest(emptyList())
    }

    /** Settings as the user reaches them: the list's menu. */
    private fun openSettings() {
        // The menu click only records an intent; nextStarted pops it, and PreferencesActivity is
        // built from that intent, so the settings open with whatever the list put in it.
        val list = Robolectric.buildActivity(ProjectListActivity::class.java).setup().get()
        shadowOf(list).clickMenuItem(R.id.list_menu_settings)
        activity = Robolectric.buildActivity(PreferencesActivity::class.java, nextStarted()).setup().get()
        fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        // Waits for product details so that pickPlusOption finds a price in the first option;
        // BillingClient.querySkuDetailsAsync lists version_plus at $1.99, the value asserted
        // there.
        waitUntil { purchases().hasSkuDetails() }
    }

    private fun purchases() = ServiceLocator.get(PurchasesViewModel::class, this)
    private fun pref(key: String): Preference = fragment.findPreference<Preference>(key)!!
    private fun summary() = pref("tv_version_plus").summary.toString()
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Opens "version plus" and picks option [index] (0 buy, 1 promo code, 2 rewarded ad). */
    private fun pickPlusOption(index: Int) {
        pref("tv_version_plus").performClick()
        val options = latestDialog()
        // Item 0 must be the buy string, a space and the price in brackets; with a buy string of
        // Buy that is Buy ($1.99), the backslash keeping the dollar sign literal in Kotlin.
        assertEquals(app.getString(R.string.buy) + " (\$1.99)", options.listView.adapter.getItem(0).toString())
        options.listView.performItemClick(null, index, index.toLong())
        // An always-true condition still idles the main looper once, so work posted by the click
        // runs before the caller inspects anything.
        waitUntil { true }
    }

    @Test
    fun settingsOpenFromTheListWithEachPreference() {
        openSettings()
        for (key in listOf("SHOW_MEMORY_INFO", "SHOW_ONE_FINGER_ZOOM_MOVE_BUTTONS", "HIDE_EXTRA_BUTTONS_WHILE_EDITING",
                "KEY_GOOGLE_DRIVE_SYNC_ENABLED", "tv_version_plus", "tv_web_site",
                "tv_third_party", "devMailKey")) {
            assertNotNull(key, fragment.findPreference<Preference>(key))
        }
        assertEquals(app.getString(R.string.plus_version_not_purchased), summary())
        screenshot(activity, "settings")
    }

    @Test
    fun editorSwitchesChangeWhatTheEditorShows() {
        makeProject(File(app.filesDir, "projects"), "Sketch")
        openSettings()
        // Each click flips a switch; the assertions below imply the first two start off and the
        // hide-extra switch starts on, so after these clicks it is off.
        pref("SHOW_MEMORY_INFO").performClick()
        pref("SHOW_ONE_FINGER_ZOOM_MOVE_BUTTONS").performClick()
        pref("HIDE_EXTRA_BUTTONS_WHILE_EDITING").performClick()

        // The editor, opened from the list's preview.
        val list = Robolectric.buildActivity(ProjectListActivity::class.java).setup().get()
        val listView = list.requireViewById<android.widget.ListView>(R.id.projectList)
        waitUntil { listView.adapter.count == 1 }
        shadowOf(listView).performItemClick(0)
        val preview = list.requireViewById<PreviewView>(R.id.previewView)
        waitUntil { preview.project != null }
        preview.vb.redoButton.performClick()
        val editor = Robolectric.buildActivity(EditorActivity::class.java, nextStarted()).setup().get()
        waitUntil { editor.vb.vPaintView.project != null }
        waitUntil { true }
        assertEquals(View.VISIBLE, editor.vb.tvMemoryInfo.visibility)
        assertEquals(View.VISIBLE, editor.vb.btnTranslate.visibility)
        assertEquals(View.VISIBLE, editor.vb.btnZoom.visibility)
        screenshot(editor, "settings-editor-switches")

        // Hide-panels off: a stroke leaves the panels shown; on again: they hide while drawing.
        val panels = (0 until editor.vb.flContent.childCount).map { editor.vb.flContent.getChildAt(it) }
            .filter { it.visibility == View.VISIBLE && it !is PaintView && it !is FramePanel && it.id != R.id.persistent_panel }
        // The candidates are visible children of flContent other than the canvas, the frame panel
        // and the persistent panel; this check is needed because all on an empty list is true,
        // which would let both later checks pass with nothing to hide.
        assertTrue(panels.isNotEmpty())
        fun strokeStart() {
            // Only a down event at (20, 20), times 0, no meta state; no up follows, so the stroke
            // is still under way when visibility is read.
            val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, 20f, 0)
            editor.vb.vPaintView.dispatchTouchEvent(down)
            waitUntil { true }
        }
        strokeStart()
        assertTrue(panels.all { it.visibility == View.VISIBLE })
        // The settings fragment is still alive, so this click turns the switch back on while the
        // editor runs, and the next stroke is expected to hide the panels.
        pref("HIDE_EXTRA_BUTTONS_WHILE_EDITING").performClick()
        strokeStart()
        assertTrue(panels.all { it.visibility == View.GONE })
    }

    @Test
    fun plusShowsThePriceAndItsPurchaseEndsUnpaid() {
        openSettings()
        pickPlusOption(0)
        // launchBillingFlow returns OK but posts USER_CANCELED to the main looper; this idle lets
        // that answer arrive before the asserts, so nothing unlocks.
        waitUntil { true }
        assertFalse(purchases().purchaseState.value!!)
        assertFalse(config.isUnlocked)
        assertEquals(app.getString(R.string.plus_version_not_purchased), summary())
    }

    @Test
    fun aWrongPromoCodeDoesNotUnlockAndTheRightOneDoes() {
        openSettings()
        pickPlusOption(1)
        var views = allViews(ShadowDialog.getLatestDialog().window!!.decorView)
        val code = views.filterIsInstance<EditText>().single()
        val ok = views.filterIsInstance<Button>().single { it.text == app.getString(R.string.ok) }
        code.setText("letmein")
        ok.performClick()
        // A code the app rejects is expected to open the store's redeem page with the code as a
        // parameter, leaving every unlock flag off.
        val redeem = nextStarted()
        assertEquals(Intent.ACTION_VIEW, redeem.action)
        assertEquals("https://play.google.com/redeem?code=letmein", redeem.dataString)
        assertFalse(purchases().purchaseState.value!!)
        assertFalse(config.isPromoCodeUsed)
        assertEquals(app.getString(R.string.plus_version_not_purchased), summary())

        // Same dialog again; this code is expected to be accepted in the app itself, with no
        // intent, setting isPromoCodeUsed and the purchased summary.
        pickPlusOption(1)
        views = allViews(ShadowDialog.getLatestDialog().window!!.decorView)
        views.filterIsInstance<EditText>().single().setText("Please")
        views.filterIsInstance<Button>().single { it.text == app.getString(R.string.ok) }.performClick()
        waitUntil { true }
        assertTrue(config.isPromoCodeUsed)
        assertEquals(app.getString(R.string.plus_version_purchased), summary())
    }

    @Test
    fun theRewardedAdReportsThatNoneIsAvailable() {
        openSettings()
        pickPlusOption(2)
        // No rewarded ad loads here, so only a toast appears; neither the video unlock nor the
        // purchase state changes.
        assertEquals(app.getString(R.string.could_not_show_rewarded_ad), ShadowToast.getTextOfLatestToast())
        assertFalse(config.isUnlockedByVideoAd)
        assertFalse(purchases().purchaseState.value!!)
    }

    @Test
    fun webSiteThirdPartyComponentsAndMail() {
        openSettings()
        pref("tv_web_site").performClick()
        val site = nextStarted()
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals(app.getString(R.string.dev_site), site.dataString)

        pref("tv_third_party").performClick()
        waitUntil { true }
        assertTrue(latestDialog().isShowing)
        screenshot(activity, "settings-third-party")
        latestDialog().dismiss()

        pref("devMailKey").performClick()
        val mail = nextStarted()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals("contact@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertEquals(app.getString(R.string.mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun stateCountsThePromoCodeAndABillingAnswerWithoutPurchaseKeepsIt() {
        config.setPromoCodeUsed(true)
        openSettings()
        // Billing answered (no purchase held) and the promo unlock still stands.
        assertTrue(purchases().purchaseState.value!!)
        // queryPurchasesAsync answers OK with an empty list, and that answer must not clear the
        // promo unlock the state already counts.
        assertEquals(app.getString(R.string.plus_version_purchased), summary())
    }

    @Test
    fun aPurchaseHeldByTheStoreUnlocks() {
        // purchaseState 0 is not the pending value 4, so getPurchaseState gives PURCHASED;
        // productIds gives getSkus the single entry version_plus.
        BillingClient.setStandInPurchasesForTest(listOf(Purchase(
            "{\"productIds\":[\"version_plus\"],\"purchaseState\":0,\"purchaseToken\":\"t1\",\"acknowledged\":false}", "")))
        openSettings()
        waitUntil { purchases().purchaseState.value == true }
        assertTrue(config.isUnlocked)
        assertEquals(app.getString(R.string.plus_version_purchased), summary())
    }
}
