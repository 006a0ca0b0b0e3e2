/*
 * Second onboarding page, and the only one here built on the WebView model viewer, so its model
 * loads and unloads with its visibility through the inherited state handling. When its view is
 * created, it also restyles the activity's shared background, progress image and next button.
 */
package com.briravel.fragment.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.briravel.R

class SecondOnboardingFragment : OnboardingModelViewer(), OnboardingFragment {

    companion object {
        fun newInstance(): SecondOnboardingFragment {
            return SecondOnboardingFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val v = inflater.inflate(R.layout.fragment_onboarding2, container, false)

        // Replaces the first page's background image with plain white; the third and fourth pages
        // don't set the background, so it stays white after this page.
        activity?.findViewById<View>(R.id.activity_layout_onboarding)?.setBackgroundColor(
            ContextCompat.getColor(
                v.context,
                android.R.color.white
            )
        )

        val onboardingProgress =
            activity?.findViewById<ImageView>(R.id.onboarding_progress)
        onboardingProgress?.setImageResource(R.drawable.onboarding_progress_2)
        val nextButton = activity?.findViewById<Button>(R.id.next_frame)
        nextButton?.text = getString(R.string.btn_next)
        // Here the primary colour becomes the button background, where the first page used it for
        // the text.
        nextButton?.setTextColor(ContextCompat.getColor(v.context, R.color.textPrimary))
        nextButton?.setBackgroundColor(ContextCompat.getColor(v.context, R.color.colorPrimary))

        return v
    }

    /**
     * Position of this page in the onboarding sequence.
     */
    override fun getNumber() = 2
}
