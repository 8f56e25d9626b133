package com.quatavel.tankbridge

/** Ignores the value it is given and always returns `null`. */
private fun ignoreBle(it: String): Nothing? = null
