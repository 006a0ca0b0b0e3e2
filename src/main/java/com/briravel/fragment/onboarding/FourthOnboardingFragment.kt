/*
 * Builds the last onboarding page: it inflates its layout and restyles the activity's shared
 * progress image and next button, giving the button a get-started label instead of next. It does
 * not touch the activity background, so that keeps whatever an earlier page set.
 */
package com.briravel.fragment.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.briravel.R

class FourthOnboardingFragment : Fragment(), OnboardingFragment {

    companion object {
        fun newInstance(): FourthOnboardingFragment {
            return FourthOnboardingFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val v = inflater.inflate(R.layout.fragment_onboarding4, container, false)

        val onboardingProgress =
            activity?.findViewById<ImageView>(R.id.onboarding_progress)
        onboardingProgress?.setImageResource(R.drawable.onboarding_progress_4)
        val nextButton = activity?.findViewById<Button>(R.id.next_frame)
        // This is the only page that writes the get-started label and the accent background; the
        // other pages all write the next label, so moving back restores it.
        nextButton?.text = getString(R.string.btn_get_started)
        nextButton?.setTextColor(ContextCompat.getColor(v.context, R.color.colorPrimary))
        nextButton?.setBackgroundColor(ContextCompat.getColor(v.context, R.color.colorAccent))
        return v
    }

    /**
     * Position of this page in the onboarding sequence.
     */
    override fun getNumber() = 4
}
