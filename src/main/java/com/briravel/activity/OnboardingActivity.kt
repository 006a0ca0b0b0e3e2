/*
 * Runs a four-page onboarding flow in one container, where each page is an OnboardingFragment that
 * reports its own number through getNumber. The next button and the back key both read that number
 * from the fragment now in the container and replace it with the neighbouring page, so the shown
 * fragment is the only record of progress. Pressing next on page 4 stores first_launch as false
 * and closes the activity.
 */
package com.briravel.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.briravel.R
import com.briravel.SharedProperties
import com.briravel.fragment.onboarding.FirstOnboardingFragment
import com.briravel.fragment.onboarding.FourthOnboardingFragment
import com.briravel.fragment.onboarding.OnboardingFragment
import com.briravel.fragment.onboarding.SecondOnboardingFragment
import com.briravel.fragment.onboarding.ThirdOnboardingFragment

/**
 * Onboarding flow made of four fragments, stepped through with the "next" button.
 */

class OnboardingActivity : AppCompatActivity(), View.OnClickListener {

    val counter = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_onboarding)

        // The activity itself is the button's listener, and onClick does not check which view was
        // clicked.
        findViewById<Button>(R.id.next_frame)?.setOnClickListener(this)

        // A recreated activity keeps the page that the fragment manager restores.
        if (savedInstanceState == null) openFragment(FirstOnboardingFragment.newInstance())
    }

    override fun onClick(v: View?) {

        // The page is read from the container rather than kept in a field, so the flow still works
        // after recreation restores the fragment.
        val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.container)
        fragment?.userVisibleHint = false

        // The container must hold an OnboardingFragment here; for example, a fragment reporting 2
        // leads to the third page.
        val counter = (fragment as OnboardingFragment).getNumber()
        when (counter) {
            1 -> {
                showSecondFragment()
            }
            2 -> {
                showThirdFragment()
            }
            3 -> {
                showFourthFragment()
            }
            4 -> {
                SharedProperties.setBoolean(this@OnboardingActivity, "first_launch", false)
                finish()
            }
        }
    }

    override fun onBackPressed() {

        // Back is handled entirely here without calling super, since pages are swapped without a
        // back stack. Page 1 finishes the activity without writing first_launch, page 2 returns to
        // page 1, and so on.
        val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.container)

        val counter = (fragment as OnboardingFragment).getNumber()
        when (counter) {
            1 -> {
                finish()
            }
            2 -> {
                showFirstFragment()
            }
            3 -> {
                showSecondFragment()
            }
            4 -> {
                showThirdFragment()
            }
        }
    }


    private fun showFirstFragment() {
        val fragment = FirstOnboardingFragment.newInstance()
        fragment.userVisibleHint = true
        openFragment(fragment)
    }

    private fun showSecondFragment() {
        val fragment = SecondOnboardingFragment.newInstance()
        fragment.userVisibleHint = true
        openFragment(fragment)
    }

    private fun showThirdFragment() {
        val fragment = ThirdOnboardingFragment.newInstance()
        fragment.userVisibleHint = true
        openFragment(fragment)
    }

    private fun showFourthFragment() {
        val fragment = FourthOnboardingFragment.newInstance()
        fragment.userVisibleHint = true
        openFragment(fragment)
    }

    /**
     * Replaces rather than adds and records no back stack entry, so only one page is in the
     * container at a time.
     */
    private fun openFragment(fragment: Fragment) {

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment)
        transaction.commit()
    }
}
