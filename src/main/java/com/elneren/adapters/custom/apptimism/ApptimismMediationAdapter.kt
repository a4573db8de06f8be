package com.elneren.adapters.custom.apptimism

/**
 * Tag for this adapter's log lines.
 */
private const val TAG = "ApptimismMaxAdapter"
