/*
 * Builds the third onboarding page: it inflates its own layout and, through null-safe lookups in
 * the hosting activity, sets the shared progress image to step three and sets the next button's
 * label and colours. The button styling matches the second page's, and the activity background is
 * left as the second page set it.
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

class ThirdOnboardingFragment : Fragment(), OnboardingFragment {

    companion object {
        fun newInstance(): ThirdOnboardingFragment {
            return ThirdOnboardingFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val v = inflater.inflate(R.layout.fragment_onboarding3, container, false)

        val onboardingProgress =
            activity?.findViewById<ImageView>(R.id.onboarding_progress)
        onboardingProgress?.setImageResource(R.drawable.onboarding_progress_3)
        val nextButton = activity?.findViewById<Button>(R.id.next_frame)
        // The label is rewritten here because the fourth page changes it to get-started, and
        // moving back must undo that.
        nextButton?.text = getString(R.string.btn_next)
        nextButton?.setTextColor(ContextCompat.getColor(v.context, R.color.textPrimary))
        nextButton?.setBackgroundColor(ContextCompat.getColor(v.context, R.color.colorPrimary))
        return v
    }

    /**
     * Position of this page in the onboarding sequence.
     */
    override fun getNumber() = 3
}
