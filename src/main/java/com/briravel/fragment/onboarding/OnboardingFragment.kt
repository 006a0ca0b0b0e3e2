/*
 * Common contract for the onboarding pages: each one reports a fixed position, 1 to 4 in these
 * files.
 */
package com.briravel.fragment.onboarding

interface OnboardingFragment {
    fun getNumber(): Int
}
