package com.home.smartstrip.share

/** One alert line. */
data class Alert(val key: String, val title: String, val text: String)
