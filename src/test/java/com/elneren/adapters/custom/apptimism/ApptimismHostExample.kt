/*
 * Plays the MAX host for the adapter under Robolectric. HostParameters gives initialize an app_id
 * server bundle and privacy answers. newAdapter builds the adapter on the test application.
 * publishRevenue pushes revenue bundles through AppLovinCommunicator. Results are read back from
 * log lines tagged ApptimismSdk, captured by ShadowLog and filtered by prefix in sdkCalls.
 */
package com.elneren.adapters.custom.apptimism

import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorPublisher
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.sdk.AppLovinSdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Each getter returns its constructor value. ageRestricted is a lambda run on every
 * isAgeRestrictedUser call, so a test can make that call throw.
 */
class HostParameters(
    private val appId: String?,
    private val consent: Boolean? = null,
    private val consentString: String? = null,
    private val doNotSell: Boolean? = null,
    private val ageRestricted: () -> Boolean? = { null }
) : MaxAdapterInitializationParameters {
    override fun getAdUnitId() = ""
    override fun getLocalExtraParameters() = emptyMap<String, Any>()
    // app_id is put even when appId is null.
    override fun getServerParameters() = Bundle().apply { putString("app_id", appId) }
    override fun getCustomParameters() = Bundle()
    override fun hasUserConsent() = consent
    override fun isAgeRestrictedUser() = ageRestricted()
    override fun isDoNotSell() = doNotSell
    override fun getConsentString() = consentString
    // Always reports testing mode, whatever the constructor was given.
    override fun isTesting() = true
}

fun newAdapter() = ApptimismMediationAdapter(AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()))

fun message(data: Bundle?, topic: String = "max_revenue_events") =
    AppLovinCommunicatorMessage(data, topic, AppLovinCommunicatorPublisher { "max" })

/**
 * Gives the message texts in log order; a prefix such as set matches every setter line.
 */
fun sdkCalls(prefix: String) = ShadowLog.getLogsForTag("ApptimismSdk").map { it.msg }.filter { it.startsWith(prefix) }

/** Publishes as MAX does after paid impressions; waits for them to be tracked. */
fun publishRevenue(data: List<Bundle>): List<String> {
    val communicator = AppLovinCommunicator.getInstance(RuntimeEnvironment.getApplication())
    data.forEach { communicator.messagingService.publish(message(it)) }
    val end = System.currentTimeMillis() + 5000
    // Polls every 20 ms until the count of trackRevenue lines reaches the number of bundles or
    // 5000 ms pass. The result may therefore be short, and trackRevenue lines logged earlier in
    // the same run count toward the total.
    while (sdkCalls("trackRevenue").size < data.size && System.currentTimeMillis() < end) Thread.sleep(20)
    return sdkCalls("trackRevenue")
}

/** Does MAX's part, no more; run as the README says. */
@RunWith(RobolectricTestRunner::class)
class ApptimismHostExample {
    @Test
    fun run() {
        // Echoes captured log lines to stdout, so the run shows each SDK call.
        ShadowLog.stream = System.out
        val adapter = newAdapter()
        adapter.initialize(HostParameters("demo-key", true, "TCF", false, { false }), null) { status, _ ->
            println("Status: $status")
        }
        println("Versions: SDK ${adapter.sdkVersion}, adapter ${adapter.adapterVersion}")
        // Two bundles of 0.0125 each, with formats BANNER and INTER.
        publishRevenue(listOf("BANNER", "INTER").map {
            Bundle().apply {
                putDouble("revenue", 0.0125)
                putString("network_name", "Apptimism")
                putString("ad_format", it)
                putString("country_code", "US")
            }
        })
    }
}
