/*
 * Asks an ONVIF camera for its RTSP stream URIs, running all calls on the IO dispatcher. It reads
 * the camera's clock unauthenticated, then makes authenticated calls stamped with that clock. It
 * finds the media service address, lists profiles, and requests one stream URI per profile.
 */
package com.home.smartstrip.camera

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the RTSP stream URLs of an ONVIF camera from a bare host (or a
 * device service URL) and a username+password.
 *
 * The camera's clock is read first, so that the authenticated requests carry
 * the camera's idea of the current time.
 *
 *   1. GetSystemDateAndTime  (no auth)  → how far out is my clock?
 *   2. GetCapabilities                  → where's the Media service?
 *   3. GetProfiles                      → which streams exist?
 *   4. GetStreamUri                     → the stream URI for each one
 */
suspend fun streams(hostOrServiceUrl: String, user: String, pass: String): List<OnvifStream> =
    withContext(Dispatchers.IO) {
        // The clock offset and the media service address come first, so that the signed calls
        // carry the camera's idea of the current time.
        val (mediaService, now) = Onvif.media(hostOrServiceUrl, user, pass)

        val profiles = Onvif.parseProfiles(Onvif.call(mediaService, "<trt:GetProfiles/>", user, pass, now()))
        if (profiles.isEmpty()) error("Camera reported no video profiles")

        profiles.mapNotNull { (token, name) ->
            val body = "<trt:GetStreamUri>" +
                    "<trt:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream>" +
                    "<tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport></trt:StreamSetup>" +
                    "<trt:ProfileToken>${Onvif.escape(token)}</trt:ProfileToken>" +
                    "</trt:GetStreamUri>"
            // Profiles whose reply has no Uri are dropped, so the list can be shorter than the
            // profiles, even empty.
            val uri = Onvif.tag(Onvif.call(mediaService, body, user, pass, now()), "Uri") ?: return@mapNotNull null
            OnvifStream(name, uri)
        }
    }
