package com.home.smartstrip.share

/** A paired device. */
data class Peer(
    val address: String,
    val hello: Hello,
)
