/*
 * Builds the first onboarding page: it inflates its own layout, then reaches into the hosting
 * activity to restyle the views all pages share, which are the onboarding background, the progress
 * image and the next button. Every lookup in the activity is null-safe, so if the fragment has no
 * activity yet, those steps are skipped without error. The phone-frame image inside the page is
 * swapped to match the device maker.
 */
package com.briravel.fragment.onboarding

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.briravel.R

class FirstOnboardingFragment : Fragment(), OnboardingFragment {

    companion object {
        fun newInstance(): FirstOnboardingFragment {
            return FirstOnboardingFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The background belongs to the activity and the second page replaces it with plain white,
        // so returning to this page relies on this call to put the image back.
        activity?.findViewById<View>(R.id.activity_layout_onboarding)
            ?.setBackgroundResource(R.drawable.bg_onboarding)

        val v = inflater.inflate(R.layout.fragment_onboarding1, container, false)
        // The maker name is lowercased before matching, so "Xiaomi" and "XIAOMI" both take the
        // first branch; any other maker keeps the image set in the layout.
        when (Build.MANUFACTURER.lowercase()) {
            "xiaomi" -> v.findViewById<ImageView>(R.id.imageViewOnboardingPhoneBorder)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        v.context,
                        R.drawable.onboarding_fragment1_xiaomi
                    )
                )
            "samsung" -> v.findViewById<ImageView>(R.id.imageViewOnboardingPhoneBorder)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        v.context,
                        R.drawable.onboarding_fragment1_samsung
                    )
                )
        }

        val onboardingProgress =
            activity?.findViewById<ImageView>(R.id.onboarding_progress)
        onboardingProgress?.setImageResource(R.drawable.onboarding_progress_1)
        val nextButton = activity?.findViewById<Button>(R.id.next_frame)
        // The button is shared by every page, so each page rewrites its label and colours whenever
        // its view is created.
        nextButton?.text = getString(R.string.btn_next)
        nextButton?.setTextColor(ContextCompat.getColor(v.context, R.color.colorPrimary))
        nextButton?.setBackgroundColor(ContextCompat.getColor(v.context, android.R.color.black))

        return v
    }

    /**
     * Position of this page in the onboarding sequence.
     */
    override fun getNumber() = 1
}
