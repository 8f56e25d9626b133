/*
 * Checks that Onvif's parsers read device time, media profiles and probe matches with or without
 * namespace prefixes, and that escape replaces XML's special characters.
 */
package com.home.smartstrip.camera

import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class OnvifTest {
    @Test
    fun answersAreReadWhateverTheirNamespacePrefixes() {
        // Time comes before Date here; each part is found by its own tag, so their order does not
        // matter.
        val time = "<tt:UTCDateTime><tt:Time><tt:Hour>7</tt:Hour><tt:Minute>5</tt:Minute><tt:Second>9</tt:Second></tt:Time>" +
            "<tt:Date><tt:Year>2026</tt:Year><tt:Month>12</tt:Month><tt:Day>25</tt:Day></tt:Date></tt:UTCDateTime>"
        assertEquals(Instant.parse("2026-12-25T07:05:09Z"), Onvif.parseDeviceTime(time))
        assertNull(Onvif.parseDeviceTime("<tt:LocalDateTime/>"))
        // The third profile carries no token attribute, so parseProfiles drops it.
        val profiles = "<trt:Profiles token=\"p1\" fixed=\"true\"><tt:Name>Main</tt:Name></trt:Profiles>" +
            "<Profiles token=\"p2\"><Name>Sub</Name></Profiles><trt:Profiles fixed=\"true\"></trt:Profiles>"
        assertEquals(listOf("p1" to "Main", "p2" to "Sub"), Onvif.parseProfiles(profiles))
        // Only the first XAddrs address is kept, and Tank%20Cam is URL-decoded into the name.
        val match = "<d:ProbeMatches><d:ProbeMatch><d:Scopes>onvif://www.onvif.org/type/video " +
            "onvif://www.onvif.org/name/Tank%20Cam</d:Scopes><d:XAddrs>http://127.0.0.1:8000/onvif/device_service " +
            "http://[::1]/onvif</d:XAddrs></d:ProbeMatch></d:ProbeMatches>"
        assertEquals(OnvifCamera("127.0.0.1", "http://127.0.0.1:8000/onvif/device_service", "Tank Cam"),
            Onvif.parseProbeMatch(match, "127.0.0.1"))
        assertNull(Onvif.parseProbeMatch("<d:Hello/>", "127.0.0.1"))
        assertEquals("a&lt;b&amp;&quot;", Onvif.escape("a<b&\""))
    }
}
