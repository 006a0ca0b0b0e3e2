/*
 * Drives MainActivity and OnboardingActivity under Robolectric, using the main-looper helpers here
 * and in TestSupport. Each test sets the preference keys the start reads, which chooses whether
 * onboarding, the login dialog or no prompt appears. Dialogs are answered by pressing their
 * positive button, and the account chooser by delivering a result with an account name.
 */
package com.briravel.activity

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.briravel.Constants
import com.briravel.R
import com.briravel.SharedProperties
import com.briravel.SharedVariables
import com.briravel.TestSupport
import com.briravel.fragment.onboarding.OnboardingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * With "first_launch" false, the start skips onboarding and goes on to the email check.
     */
    private fun startMain(): MainActivity {
        SharedProperties.setBoolean(app, "first_launch", false)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Presses whichever dialog opened last. For the login dialog, the tests expect this to start
     * the account chooser.
     */
    private fun pressPositive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Asserts that the next result request is the account chooser, then answers it as if the email
     * was picked. A null email stores a null extra, which reads back as no email.
     */
    private fun chooseAccount(activity: Activity, result: Int, email: String?) {
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Constants.REQUEST_CODE_CHOOSE_EMAIL, chooser.requestCode)
        shadowOf(activity).receiveResult(chooser.intent, result, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email))
    }

    @Test
    fun onboardingNextThroughFourPagesClearsFirstLaunch() {
        // Four presses of next: the second shows the viewer page loading the sample model, the
        // third must show the get-started label, and the fourth clears "first_launch" and
        // finishes.
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val next = onboarding.findViewById<Button>(R.id.next_frame)
        next.performClick()
        idle()
        // Page two shows the sample model in the viewer page.
        val webView = onboarding.findViewById<WebView>(R.id.webView)
        assertEquals("file:///android_asset/viewer.html", shadowOf(webView).lastLoadedUrl)
        // Robolectric loads no page, so onPageFinished is called here to let the activity hand the
        // model to the page through a javascript: URL.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/viewer.html")
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:loadJson('./data/onboarding/model.glb'"))
        assertTrue(app.assets.open("data/onboarding/model.glb").reader().readText().contains("depthMap"))
        next.performClick()
        idle()
        next.performClick()
        idle()
        assertEquals(app.getString(R.string.btn_get_started), next.text)
        next.performClick()
        assertFalse(SharedProperties.getBoolean(app, "first_launch", true))
        assertTrue(onboarding.isFinishing)

        SharedProperties.setBoolean(app, "first_launch", true)
        val again = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // Back from the first page finishes without clearing the flag, so onboarding would open
        // again on the next start.
        again.onBackPressed()
        assertTrue(again.isFinishing)
        assertTrue(SharedProperties.getBoolean(app, "first_launch", true))

        // Recreating the activity, as rotating does, keeps the page.
        val rotated = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        rotated.get().findViewById<Button>(R.id.next_frame).performClick()
        idle()
        rotated.recreate()
        assertEquals(2, (rotated.get().supportFragmentManager.findFragmentById(R.id.container) as OnboardingFragment).getNumber())
    }

    @Test
    fun loginStoresTheEmailAndRegistersAndLogoutForgetsIt() {
        // Login and logout reach FirebaseMessaging, which needs a Firebase app, hence
        // startFirebase.
        val server = TestSupport.startServer()
        TestSupport.startFirebase()
        try {
            val activity = startMain()
            // With no email stored the start asks for one.
            pressPositive()
            chooseAccount(activity, Activity.RESULT_OK, "user@mail.example")
            assertEquals("user@mail.example", SharedProperties.getString(app, "email"))
            // Waits, up to TestSupport's limit, for a userId to be stored while the server's reply
            // is processed on the main looper.
            TestSupport.idleUntil { SharedProperties.getString(app, "userId") != null }

            activity.logout()
            assertNull(SharedProperties.getString(app, "email"))
            assertNull(SharedProperties.getString(app, "token"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun cancelledAccountChoicePostponesTheQuestion() {
        val activity = startMain()
        pressPositive()
        chooseAccount(activity, Activity.RESULT_CANCELED, null)
        assertTrue(SharedProperties.getBoolean(app, "postpone_email"))
        // Clears the last dialog so the null check looks only at the second activity, which must
        // not ask again.
        ShadowDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun importedPhotoOpensTheViewer() {
        // Postponing the email keeps the login dialog from opening at start.
        SharedProperties.setBoolean(app, "postpone_email", true)
        val activity = startMain()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_import))
        // Skips any other result requests started before the picker.
        val picker = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.requestCode == Constants.REQUEST_CODE_CHOOSE_IMAGE }
        val picked = Intent().setData(Uri.parse("content://media/external/images/media/7"))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(ModelViewerActivity::class.java.name, viewer.component!!.className)
        // Constants.INTENT_CONTENT_TYPE_KEY and INTENT_CONTENT_TYPE_IMPORT_FILE must hold these
        // literals for the test to pass.
        assertEquals("import_file", viewer.getStringExtra("intent_type"))
        assertEquals(picked.data, viewer.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)
    }

    @Test
    fun unshareSnackbarShowsOnce() {
        SharedProperties.setBoolean(app, "postpone_email", true)
        // Set before setup so the first onResume finds it. After the snackbar shows, the flag must
        // be false, so a later resume shows nothing.
        SharedVariables.showUnshareSnackbar = true
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val snackbar = controller.get().findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(app.getString(R.string.msg_unshare_confirmation), snackbar.text.toString())
        assertFalse(SharedVariables.showUnshareSnackbar)
    }
}
