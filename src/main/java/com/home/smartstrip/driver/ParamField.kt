package com.home.smartstrip.driver

/** One driver-specific setting. */
data class ParamField(
    val key: String,
    val label: String,
    val secret: Boolean = false,
    val optional: Boolean = false,
    val default: String = "",
    val multiline: Boolean = false,
    val toggle: Boolean = false,       // render a Switch instead of a text field
    val note: String = "",
)
