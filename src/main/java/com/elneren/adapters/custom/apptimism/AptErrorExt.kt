/*
 * Maps an AptError's numeric code to a MAX adapter error. Any code that is not listed keeps the
 * AptError's message under the unspecified error code.
 */
package com.elneren.adapters.custom.apptimism

import androidx.annotation.RestrictTo
import com.applovin.mediation.adapter.MaxAdapterError
import com.apptimism.ads.AptError

@RestrictTo(RestrictTo.Scope.LIBRARY)
fun AptError.toApplovinError(): MaxAdapterError = when (code) {
    2 -> MaxAdapterError.NOT_INITIALIZED
    // All five of these codes map to the same display-failure error.
    19,
    10011,
    10018,
    10019,
    10022 -> MaxAdapterError.AD_DISPLAY_FAILED

    10020 -> MaxAdapterError.INVALID_LOAD_STATE
    20011 -> MaxAdapterError.WEBVIEW_ERROR
    else -> MaxAdapterError(MaxAdapterError.ERROR_CODE_UNSPECIFIED, message)
}
