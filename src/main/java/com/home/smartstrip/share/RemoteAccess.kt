/*
 * Volatile global flag, visible across threads, that starts out allowing remote access.
 */
package com.home.smartstrip.share

/** Process-wide switch for remote access; allowed by default. */
object RemoteAccess {
    @Volatile var allowed: Boolean = true
}
