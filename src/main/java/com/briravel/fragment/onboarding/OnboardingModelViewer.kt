/*
 * Base fragment that shows a 3D model in the activity's WebView only once the fragment's activity
 * exists and the page is visible to the user. Lifecycle and visibility callbacks feed changeState,
 * which keeps a set of flags. Loading runs when Created and Visible are both present, and hiding
 * the page blanks the WebView. Loading takes two steps: the viewer HTML page is opened from
 * assets, and after it finishes, a JavaScript call tells it which model and thumbnail to fetch.
 * The fragment registers itself as a JavaScript interface, so the page's script can toggle the
 * progress animation.
 */
package com.briravel.fragment.onboarding

import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.briravel.BuildConfig
import com.briravel.Constants
import com.briravel.R

import java.util.HashSet

open class OnboardingModelViewer : Fragment() {

    private val INDEX_PAGE_MODEL_JSON: String = "file:///android_asset/viewer.html"
    private val LOAD_ONBOARDING_MODEL_COMMAND =
        "javascript:loadJson('./data/onboarding/model.glb', './data/onboarding/thumbnail.jpg')"
    private val JS_INTERFACE_NAME = "JsInterface"

    /**
     * Visible and Invisible are kept mutually exclusive; Created is never removed once added.
     */
    private val states = HashSet<State>()

    fun changeState(state: State) {
        this.states.add(state)
        if (state == State.Visible) {
            this.states.remove(State.Invisible)
        } else if (state == State.Invisible) {
            this.states.remove(State.Visible)

            // Unload the model while the page is hidden
            val wv = this.activity?.findViewById<WebView>(R.id.webView)
            wv?.loadUrl(Constants.BLANK_URL)
        }

        // Either order works: if Visible arrives before Created, loading happens on the Created
        // call, and if Created comes first, it happens on the Visible call. Every later Visible
        // call reloads the model while Created is set.
        if (state != State.Invisible && this.states.contains(State.Created)) {
            if (this.states.contains(State.Visible)) {
                load()
                return
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.changeState(State.Created)
    }

    private fun load() {
        // Enabled in debug builds only, for all WebViews in the process.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        val webView = activity?.findViewById<WebView>(R.id.webView)
        webView?.apply {
            with(settings) {
                javaScriptEnabled = true
                allowFileAccess = true
                allowFileAccessFromFileURLs = true
                allowUniversalAccessFromFileURLs = true
            }

            clearCache(true)
            clearHistory()

            // Exposes the @JavascriptInterface methods below to page script under this name; the
            // WebView calls them off the UI thread, which is why they post their work to
            // runOnUiThread.
            addJavascriptInterface(this@OnboardingModelViewer, JS_INTERFACE_NAME)
            showProgressBar()

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // Loading the blank page on hide also triggers this callback, and this check
                    // stops that from reloading the model.
                    if (url == Constants.BLANK_URL) {
                        return
                    }

                    // Runs only after the viewer page has finished loading, so its loadJson
                    // function exists when it is called.
                    webView.loadUrl(LOAD_ONBOARDING_MODEL_COMMAND)
                }
            }
            loadUrl(INDEX_PAGE_MODEL_JSON)
        }
    }

    /**
     * Visibility comes from the user-visible hint rather than the view lifecycle, so a page
     * created off-screen stays unloaded until it is shown.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            this.changeState(State.Visible)
        } else {
            this.changeState(State.Invisible)
        }
    }

    @JavascriptInterface
    fun showProgressBar() {
        val progressBar = view?.findViewById<LottieAnimationView>(R.id.progressLottie)
        activity?.runOnUiThread { progressBar?.visibility = View.VISIBLE }
    }

    @JavascriptInterface
    fun hideProgressBar() {
        val progressBar = view?.findViewById<LottieAnimationView>(R.id.progressLottie)
        activity?.runOnUiThread { progressBar?.visibility = View.GONE }
    }

    /**
     * Created marks that onActivityCreated has run; see changeState for how the flags combine.
     */
    enum class State {
        Created, Visible, Invisible
    }

}
