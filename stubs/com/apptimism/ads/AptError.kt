// Stand-in for the Apptimism SDK's error, not the real one.
package com.apptimism.ads

class AptError(val code: Int, val message: String)
