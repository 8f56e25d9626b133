/*
 * The one error a driver call throws: its message is shown to the user as it is.
 */
package com.home.smartstrip.driver

class DriverException(message: String, cause: Throwable? = null) : Exception(message, cause)
