/*
 * Shows three tab pages and decides what a start opens. A fresh start opens onboarding while
 * "first_launch" is unset or true; otherwise it asks for an account when no "email" is stored and
 * "postpone_email" is not set. Sign-in runs login(), then the account chooser, then
 * onActivityResult, which stores the email, registers with the server, subscribes to the email
 * topic and recreates. logout() removes the stored keys and the subscription. The import menu item
 * picks a JPEG, and its result Intent is passed on to ModelViewerActivity.
 */
package com.briravel.activity

import android.Manifest
import android.accounts.AccountManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.briravel.Constants
import com.briravel.R
import com.briravel.SharedProperties
import com.briravel.SharedVariables
import com.briravel.fragment.AboutFragment
import com.briravel.fragment.DiscoveryFragment
import com.briravel.fragment.GalleryFragment
import com.briravel.service.ApiService
import com.briravel.service.MessagingSubscriptionManager
import com.briravel.service.ReviewService
import com.briravel.util.Utils
import com.google.android.material.tabs.TabLayout

/**
 * Main screen: the Gallery, Discovery and About tabs, sign-in and photo import.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        // The deprecated constructor keeps the user-visible hint that the tabs react to.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            // Title order must match the positions in getItem. getCount follows this array, so a
            // fourth title with no new branch would get another AboutFragment.
            private val titles = intArrayOf(R.string.tab_gallery, R.string.tab_discovery, R.string.tab_about)

            override fun getCount() = titles.size

            override fun getItem(position: Int): Fragment = when (position) {
                0 -> GalleryFragment.newInstance()
                1 -> DiscoveryFragment.newInstance()
                else -> AboutFragment.newInstance()
            }

            override fun getPageTitle(position: Int): CharSequence = getString(titles[position])
        }
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(viewPager)

        // Null only on a fresh start. recreate() after login or logout hands back saved state, so
        // neither onboarding nor the account question repeats then.
        if (savedInstanceState == null) {
            if (SharedProperties.getBoolean(this, "first_launch", true)) {
                startActivity(Intent(this, OnboardingActivity::class.java))
            } else if (SharedProperties.getString(this, "email") == null &&
                !SharedProperties.getBoolean(this, "postpone_email")) {
                login()
            }
        }
        // The gallery scans when it resumes, so it scans once the permission dialog closes.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), Constants.REQUEST_STORAGE_READ_ACCESS_PERMISSION)
        }
        ReviewService.requestInAppReview(this)
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the snackbar shows, so the snackbar appears on one resume
        // only.
        if (SharedVariables.showUnshareSnackbar) {
            SharedVariables.showUnshareSnackbar = false
            Utils.showSnackbar(this, getString(R.string.msg_unshare_confirmation), null, null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_import -> {
                val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/jpeg")
                startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_IMAGE)
            }
            R.id.action_login -> login()
            R.id.action_logout -> Utils.showLogoutDialog(this) { logout() }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun login() {
        Utils.showLoginDialog(this) {
            // The chooser offers only accounts of Constants.ACCOUNT_TYPE, and it starts from the
            // login dialog's callback rather than at once.
            val intent = AccountManager.newChooseAccountIntent(null, null, arrayOf(Constants.ACCOUNT_TYPE),
                false, getString(R.string.msg_google_account_is_required), null, null, null)
            startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_EMAIL)
        }
    }

    /**
     * The email is read before it is cleared because the topic to leave is derived from it;
     * nothing is unsubscribed when no email was stored.
     */
    fun logout() {
        val email = SharedProperties.getString(this, "email")
        SharedProperties.setString(this, "email", null)
        SharedProperties.setString(this, "userId", null)
        SharedProperties.setString(this, "token", null)
        if (email != null) {
            MessagingSubscriptionManager.updateTopicSubscriptionStatus(false, email)
        }
        recreate()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The whole result Intent goes to the viewer under EXTRA_INTENT, so the picked Uri reaches
        // it unchanged.
        if (requestCode == Constants.REQUEST_CODE_CHOOSE_IMAGE && resultCode == RESULT_OK && data != null) {
            val intent = Intent(this, ModelViewerActivity::class.java)
            intent.putExtra(Constants.INTENT_CONTENT_TYPE_KEY, Constants.INTENT_CONTENT_TYPE_IMPORT_FILE)
            intent.putExtra(Intent.EXTRA_INTENT, data)
            startActivity(intent)
        } else if (requestCode == Constants.REQUEST_CODE_CHOOSE_EMAIL) {
            val email = data?.extras?.get(AccountManager.KEY_ACCOUNT_NAME)?.toString()
            if (email != null) {
                // Stored before registering, and left stored if registration fails.
                SharedProperties.setString(this, "email", email)
                ApiService.register(this) { ok, _, errorMessage ->
                    if (ok) {
                        // Subscribes only while "receive_notifications" is unset or true.
                        if (MessagingSubscriptionManager.shouldSubscribeToNotifications(this)) {
                            MessagingSubscriptionManager.updateTopicSubscriptionStatus(true, email)
                        }
                        recreate()
                    } else if (errorMessage != null) {
                        Utils.showErrorDialog(this, errorMessage)
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                SharedProperties.setBoolean(this, "postpone_email", true)
            }
        }
    }
}
