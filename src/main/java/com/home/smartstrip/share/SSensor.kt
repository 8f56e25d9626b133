/*
 * Serializable sensor record linked to a tank through its tankId.
 */
package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/**
 * Brand and model have default values, so input being decoded may leave them out.
 */
@Serializable
data class SSensor(val id: Long,
                   val tankId: Long,
                   val name: String,
                   val address: String,
                   val brand: String = "",
                   val model: String = "")
