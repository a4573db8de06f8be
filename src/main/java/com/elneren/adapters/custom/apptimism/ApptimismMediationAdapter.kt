/*
 * Connects MAX's adapter lifecycle to the shared ApptimismCenter. Initialization first applies
 * privacy flags, then initializes the center with the app_id server parameter. It then reports
 * success or failure from the center's state as it stands right after that call.
 */
package com.elneren.adapters.custom.apptimism

import android.app.Activity
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk

private const val TAG = "ApptimismMaxAdapter"

private const val ADAPTER_VERSION = "1.0.0.0"

// The adapter that AppLovin MAX loads for the Apptimism custom SDK network.
class ApptimismMediationAdapter(sdk: AppLovinSdk) : MediationAdapterBase(sdk) {

    override fun initialize(
        parameters: MaxAdapterInitializationParameters?,
        activity: Activity?,
        onCompletionListener: MaxAdapter.OnCompletionListener
    ) {
        // Privacy flags reach the adapter before its initialization is started.
        ApptimismCenter.updateUserPrivacySettings(parameters)
        ApptimismCenter.log(TAG, "Initializing")
        // If the parameters or the app_id are missing, an empty key is passed.
        ApptimismCenter.initialize(applicationContext, parameters?.serverParameters?.getString("app_id").orEmpty())
        // Checked synchronously, so success is reported only if the adapter is already initialized
        // at this point.
        if (ApptimismCenter.isInitialized()) {
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
        } else {
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, "Not initialized")
        }
    }

    override fun getSdkVersion(): String = ApptimismCenter.sdkVersion

    override fun getAdapterVersion(): String = ADAPTER_VERSION

    // Nothing to release: the state lives in ApptimismCenter.
    override fun onDestroy() {}
}
