// Stand-in for the Apptimism SDK, not the real one: each call logs one line under "ApptimismSdk".
package com.apptimism.internal.mediation

import android.content.Context
import android.util.Log

private const val TAG = "ApptimismSdk"

class MediationAdapter {

    private var activator: () -> Unit = {}

    var isInitialized = false
        private set

    val version = "1.0.0-stub"

    fun setImpressionListeningActivator(activator: () -> Unit) {
        this.activator = activator
    }

    fun initialize(context: Context, appKey: String) {
        log("initialize appKey=$appKey")
        if (appKey.isBlank()) return
        isInitialized = true
        activator()
    }

    fun setConsent(consent: Boolean) = log("setConsent $consent")

    fun setConsentString(consentString: String) = log("setConsentString $consentString")

    fun setDoNotSell(doNotSell: Boolean) = log("setDoNotSell $doNotSell")

    fun setAgeRestrictedUser(ageRestricted: Boolean) = log("setAgeRestrictedUser $ageRestricted")

    fun trackRevenue(event: String, revenue: Double, extraData: Map<String, Any>) =
        log("trackRevenue $event $revenue $extraData")

    fun log(message: String, error: Throwable? = null) {
        Log.i(TAG, message, error)
    }

    companion object {
        fun newAdapter() = MediationAdapter()
    }
}
