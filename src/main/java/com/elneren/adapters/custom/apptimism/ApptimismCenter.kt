/*
 * Keeps one process-wide MediationAdapter and feeds it three things: an app key at initialization,
 * privacy flags, and revenue events that AppLovin MAX posts through its communicator. The adapter
 * asks for impression listening through a callback installed at creation. Subscribing to the
 * revenue topic needs both that request and a communicator. Whichever of the two arrives second
 * triggers the subscription. Revenue messages are ignored until the adapter reports that it is
 * initialized.
 */
package com.elneren.adapters.custom.apptimism

import android.content.Context
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.apptimism.internal.mediation.MediationAdapter
import java.util.concurrent.atomic.AtomicBoolean

private const val MEDIATION_NETWORK = "applovin"
private const val CURRENCY = "USD"
private const val COMMUNICATOR_TOPIC = "max_revenue_events"
private const val EVENT_REVENUE = "applovin_view"

object ApptimismCenter: AppLovinCommunicatorSubscriber {

    /**
     * Flips to true exactly once, so the topic is subscribed at most once even if activation and
     * initialize overlap.
     */
    private val isImpressionListeningActive: AtomicBoolean = AtomicBoolean(false)
    private val mediationAdapter: MediationAdapter
    /**
     * Written only inside the synchronized block in initialize, but read without the lock on the
     * fast path and during activation, hence volatile.
     */
    @Volatile
    private var communicator: AppLovinCommunicator? = null

    /**
     * Set before any check, so isInitialized stays false until initialize has run at least once,
     * even if the adapter already reports itself initialized.
     */
    @Volatile
    private var wasInitCalled: Boolean = false

    /**
     * Remembers an activation request that came before any communicator existed, so initialize can
     * replay it.
     */
    @Volatile
    private var wasActivateImpressionCalled: Boolean = false

    init {
        // The activator may fire before initialize; in that case it only records the request.
        mediationAdapter = MediationAdapter.newAdapter().apply {
            setImpressionListeningActivator {
                onActivateImpressionListening()
            }
        }
    }

    fun isInitialized(): Boolean {
        return wasInitCalled && mediationAdapter.isInitialized
    }

    override fun getCommunicatorId(): String = "apptimism"

    /**
     * Declared after the init block, so mediationAdapter is assigned when this is read; the value
     * is captured once, at object creation.
     */
    val sdkVersion: String = mediationAdapter.version

    fun initialize(context: Context, appKey: String) {
        wasInitCalled = true
        // Fast path that skips the lock once both the adapter and the communicator are ready.
        if (mediationAdapter.isInitialized && communicator != null) return
        synchronized(this) {
            if (communicator == null) {
                communicator = AppLovinCommunicator.getInstance(context)
                // Replays an earlier activation now that a communicator is available.
                if (wasActivateImpressionCalled) {
                    onActivateImpressionListening()
                }
            }
            if (!mediationAdapter.isInitialized) {
                mediationAdapter.initialize(context, appKey)
            }
        }
    }

    fun updateUserPrivacySettings(parameters: MaxAdapterInitializationParameters?) {
        if (parameters == null) {
            return
        }
        // Null values leave the adapter's current setting unchanged.
        parameters.hasUserConsent()?.let(mediationAdapter::setConsent)
        parameters.consentString?.let(mediationAdapter::setConsentString)
        parameters.isDoNotSell?.let(mediationAdapter::setDoNotSell)
        // Any exception from the age-restriction call is discarded, and the flags already applied
        // above remain in place.
        runCatching {
            parameters.isAgeRestrictedUser()?.let(mediationAdapter::setAgeRestrictedUser)
        }
    }

    private fun onActivateImpressionListening() {
        wasActivateImpressionCalled = true
        // Without a communicator only the flag is set, and initialize subscribes later.
        val communicator = communicator ?: return
        if (isImpressionListeningActive.compareAndSet(false, true)) {
            communicator.subscribe(this, COMMUNICATOR_TOPIC)
        }
    }

    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {
        if (!mediationAdapter.isInitialized) return
        // Messages on other topics, or messages without data, are dropped.
        if (message?.topic != COMMUNICATOR_TOPIC || message.messageData == null) return
        with(message.messageData) {
            // Missing string keys become empty strings. A missing revenue key reads as 0.0 through
            // the Bundle getters.
            val revenue = getDouble("revenue")
            val extraData = mapOf(
                "currency" to CURRENCY,
                "mediationNetwork" to MEDIATION_NETWORK,
                "id" to getString("id", ""),
                "idCreative" to getString("creative_id", ""),
                "idMaxAdUnit" to getString("max_ad_unit_id", ""),
                "thirdPartyPlacement" to getString("third_party_ad_placement_id", ""),
                "networkName" to getString("network_name", ""),
                "networkPlacement" to getString("network_placement", ""),
                "adFormat" to getString("ad_format", ""),
                "revenueSum" to revenue,
                "revenueEvent" to getString("revenue_event", ""),
                "revenuePrecision" to getString("precision", ""),
                "revenueCountryCode" to getString("country_code", ""),
                "customSdkNetworkName" to getString("custom_sdk_network_name", ""),
                "videoView" to getString("video_view", ""),
                "userSegment" to getString("user_segment", "")
            )
            // The revenue is passed both as the amount and as revenueSum in the extras.
            mediationAdapter.trackRevenue(EVENT_REVENUE, revenue, extraData)
        }
    }

    fun log(tag: String, message: String, error: Throwable? = null) {
        mediationAdapter.log("$tag $message", error)
    }
}
