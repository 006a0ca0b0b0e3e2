package com.briravel.fragment

import android.app.Application
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.android.billingclient.api.Purchase
import com.briravel.App
import com.briravel.BuildConfig
import com.briravel.R
import com.briravel.SharedProperties
import com.briravel.activity.MainActivity
import com.briravel.reader.Constants
import com.briravel.service.BillingService
import com.briravel.service.MessagingSubscriptionManager
import com.briravel.util.Utils

/**
 * The fragment is the listener for both checkboxes, and onCheckedChanged tells them apart by view
 * id.
 */
class AboutFragment : Fragment(), CompoundButton.OnCheckedChangeListener {

    companion object {
        fun newInstance(): AboutFragment =
            AboutFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_about, container, false)
        setHasOptionsMenu(false)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val appVerTextView: TextView? = requireView().findViewById<TextView>(R.id.app_version)
        appVerTextView?.text = getString(R.string.label_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

        val copyRightTextView: TextView? = requireView().findViewById<TextView>(R.id.copyright_textView)
        copyRightTextView?.text = getString(R.string.label_copyright, getString(R.string.app_name))

        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_about)
        val rounded = RoundedBitmapDrawableFactory.create(resources, bitmap)
        rounded.cornerRadius = 10f

        requireView().findViewById<ImageView>(R.id.bg_imageView).setImageDrawable(rounded)

        context?.let {

            val notifCheckBox = view?.findViewById<CheckBox>(R.id.notifCheckBox)
            // Notifications count as on when no value has been stored. The camera flag is read
            // with the overload that takes no default.
            notifCheckBox?.isChecked = SharedProperties.getBoolean(
                context!!, "receive_notifications", true)
            // The listener is attached only after isChecked is set from the stored value.
            // Otherwise, restoring the camera box would fire onCheckedChanged and purge the
            // database.
            notifCheckBox?.setOnCheckedChangeListener(this)

            val gCamCheckBox = view?.findViewById<CheckBox>(R.id.gCameraCheckBox)
            gCamCheckBox?.isChecked = SharedProperties.getBoolean(
                context!!, "show_google_camera_photos")
            gCamCheckBox?.setOnCheckedChangeListener(this)

            val accountBtn = view?.findViewById<Button>(R.id.account_btn)
            val email = SharedProperties.getString(context!!, "email")
            // A stored email means the user is signed in, so the button offers logout behind a
            // confirmation dialog. With no email, it starts login instead.
            email?.let {
                accountBtn?.text = getString(R.string.action_logout, email)
                accountBtn?.setOnClickListener {
                    Utils.showLogoutDialog(activity) {
                        (activity as MainActivity).logout()
                    }
                }
            } ?: run {
                accountBtn?.text = getString(R.string.action_login)
                accountBtn?.setOnClickListener {
                    (activity as MainActivity).login()
                }
            }
        }

        when {
            // A null manufacturer makes the comparison false, so the camera option is shown. Only
            // a case-insensitive "google" hides it.
            Constants.MANUFACTURER?.toLowerCase() == "google" -> hideGoogleCameraCheckBox()
            else -> showGoogleCameraCheckBox()
        }

        val application: Application? = activity?.application
        // The billing service is shared through the App instance, so this screen sees the same SKU
        // and purchase state as the rest of the app.
        val billingService = (application as App).billingService
        val skuDetails = billingService.getSkuDetails(BillingService.SKU.REMOVE_ADS)
        // With no SKU details, nothing can be bought, so the button and its splitter are hidden.
        skuDetails?.let {
            // Strip the trailing " (...)" suffix from the product title
            val appBuyOptionName = it.title.replace(Regex("(?> \\(.+?\\))$"), "")
            view?.findViewById<Button>(R.id.remove_ads_btn)?.apply {
                text = appBuyOptionName
                setOnClickListener { billingService.launchPurchaseFlow(requireActivity(), BillingService.SKU.REMOVE_ADS) }
            }
        } ?: run {
            hideRemoveAdsBuyOption()
        }

        // Using viewLifecycleOwner stops updates once the view is destroyed. Null, pending or
        // other-SKU purchases leave the button visible.
        billingService.getPurchaseUpdateEvent().observe(
            viewLifecycleOwner, Observer<Purchase?> { purchase ->
                purchase?.let {
                    if (it.purchaseState == Purchase.PurchaseState.PURCHASED
                        &&
                        it.skus.contains(BillingService.SKU.REMOVE_ADS.sku)
                    ) {
                        hideRemoveAdsBuyOption()
                    }
                }
            })
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.gCameraCheckBox -> {

                // The camera flag is saved first, then the found-photo flag is reset and the local
                // database and cache are purged.
                SharedProperties.setBoolean(
                    context!!,
                    "show_google_camera_photos",
                    isChecked)

                SharedProperties.setBoolean(
                    context!!,
                    "found_at_least_one_photo",
                    false)

                Utils.purgeObjectBoxDatabaseAndLocalCache(activity!!)
            }

            R.id.notifCheckBox -> {

                SharedProperties.setBoolean(
                    context!!,
                    "receive_notifications",
                    isChecked)

                // The "all" topic always follows the checkbox. The per-email topic is changed only
                // when an email is stored.
                MessagingSubscriptionManager.updateTopicSubscriptionStatus(
                    isChecked,
                    "all")

                val email = SharedProperties.getString(
                    context!!,
                    "email")

                email?.let {
                    MessagingSubscriptionManager.updateTopicSubscriptionStatus(
                        isChecked,
                        email)
                }
            }
        }
    }

    /**
     * The checkbox and its splitter line always change visibility together, so no stray divider is
     * left behind.
     */
    private fun showGoogleCameraCheckBox() {
        view?.findViewById<CheckBox>(R.id.gCameraCheckBox)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.gCameraCheckBoxViewSplitter)?.visibility = View.VISIBLE
    }

    private fun hideGoogleCameraCheckBox() {
        view?.findViewById<CheckBox>(R.id.gCameraCheckBox)?.visibility = View.GONE
        view?.findViewById<View>(R.id.gCameraCheckBoxViewSplitter)?.visibility = View.GONE
    }

    /**
     * Called both when SKU details are missing and when a completed purchase arrives. GONE removes
     * the views from the layout rather than leaving a blank space.
     */
    private fun hideRemoveAdsBuyOption() {
        view?.findViewById<Button>(R.id.remove_ads_btn)?.visibility = View.GONE
        view?.findViewById<View>(R.id.remove_ads_view_splitter)?.visibility = View.GONE
    }
}
