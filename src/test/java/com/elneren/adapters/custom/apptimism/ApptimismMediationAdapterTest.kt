/*
 * Checks the adapter only through the lines the stub SDK logs and the statuses its callback
 * reports. The initialize helper reads the status right after the call, so it returns null unless
 * the callback runs synchronously. Each test builds a fresh adapter, but expectations such as the
 * missing second initialize line depend on state left by earlier calls.
 */
package com.elneren.adapters.custom.apptimism

import android.os.Bundle
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus
import com.applovin.mediation.adapter.MaxAdapterError
import com.apptimism.ads.AptError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner

// ApptimismCenter lives as long as the JVM: the test that needs it uninitialized sorts first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class ApptimismMediationAdapterTest {

    private fun initialize(parameters: HostParameters?): InitializationStatus? {
        var result: InitializationStatus? = null
        newAdapter().initialize(parameters, null) { status, _ -> result = status }
        return result
    }

    @Test
    fun errorsMapToMaxErrors() {
        val errors = listOf(2, 19, 10011, 10018, 10019, 10022, 10020, 20011, 7).map { AptError(it, "no fill").toApplovinError() }
        // Codes in order: 2 gives NOT_INITIALIZED; 19, 10011, 10018, 10019 and 10022 give
        // AD_DISPLAY_FAILED; 10020 gives INVALID_LOAD_STATE; 20011 gives WEBVIEW_ERROR.
        val named = listOf(MaxAdapterError.NOT_INITIALIZED) + List(5) { MaxAdapterError.AD_DISPLAY_FAILED } +
            MaxAdapterError.INVALID_LOAD_STATE + MaxAdapterError.WEBVIEW_ERROR
        assertEquals(named, errors.dropLast(1))
        // Code 7 is expected to come out as code -5200, keeping the SDK message.
        assertEquals(-5200 to "no fill", errors.last().code to errors.last().message)
    }

    @Test
    fun initializationSucceedsOnceWithAnAppId() {
        // A null app id reaches the SDK as an empty key, which the stub logs and rejects as blank.
        assertEquals(InitializationStatus.INITIALIZED_FAILURE, initialize(HostParameters(null)))
        assertEquals(InitializationStatus.INITIALIZED_SUCCESS, initialize(HostParameters("key")))
        assertEquals(InitializationStatus.INITIALIZED_SUCCESS, initialize(HostParameters("other")))
        // There is no line for other: once the SDK is initialized, the adapter reports success
        // without calling it again.
        assertEquals(listOf("initialize appKey=", "initialize appKey=key"), sdkCalls("initialize"))
    }

    @Test
    fun privacySettingsReachTheSdk() {
        // The throwing ageRestricted is expected to be absorbed, leaving only the three other
        // setters logged.
        initialize(HostParameters(null, true, "TCF", false) { throw IllegalStateException() })
        assertEquals(listOf("setConsent true", "setConsentString TCF", "setDoNotSell false"), sdkCalls("set"))
        initialize(HostParameters(null, ageRestricted = { true }))
        initialize(null)
        // Only the non-null age flag yields a setter; null parameters add none.
        assertEquals(listOf("setAgeRestrictedUser true"), sdkCalls("set").drop(3))
    }

    @Test
    fun revenueEventsReachTheSdk() {
        initialize(HostParameters("key"))
        ApptimismCenter.onMessageReceived(message(Bundle(), "other"))
        // Neither a foreign topic nor null data may be tracked, so single() finds just the
        // published event.
        ApptimismCenter.onMessageReceived(message(null))
        val tracked = publishRevenue(listOf(Bundle().apply {
            putDouble("revenue", 0.25)
            putString("creative_id", "c1")
        })).single()
        // Only the leading fields are checked; the trailing comma requires more entries after
        // idCreative.
        assertTrue(tracked.startsWith("trackRevenue applovin_view 0.25 {currency=USD, mediationNetwork=applovin, id=, idCreative=c1,"))
    }

    @Test
    fun versionsAreReported() {
        assertEquals("1.0.0-stub", newAdapter().sdkVersion)
        assertEquals("1.0.0.0", newAdapter().adapterVersion)
    }
}
