/*
 * Serializable household record whose name defaults to empty when absent.
 */
package com.home.smartstrip.share

import kotlinx.serialization.Serializable

@Serializable
data class Household(val id: String, val key: String, val name: String = "")
