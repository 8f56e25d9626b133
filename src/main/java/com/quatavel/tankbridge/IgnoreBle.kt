package com.quatavel.tankbridge

/** Ignora o valor recebido e devolve sempre `null`. */
private fun ignoreBle(it: String): Nothing? = null
