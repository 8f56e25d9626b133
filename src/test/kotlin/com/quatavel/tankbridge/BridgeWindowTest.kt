/*
 * Opens the bridge's Swing window and reads its visible labels and text area as the bridge moves
 * through three states. It starts waiting with a pairing code, then is joined, then shows a new
 * code after leaving. Every read of the component tree runs on the event thread. An empty
 * invokeAndWait after each change lets the window's queued updates land before the labels are
 * read.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.share.Household
import com.home.smartstrip.share.Wire
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.nio.file.Files
import javax.swing.JLabel
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Runs under the README's xvfb-run: the window follows the bridge's state. */
class BridgeWindowTest {
    /**
     * A depth-first list of a component and everything nested inside it.
     */
    private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())

    private fun window(): List<Component> {
        var found = emptyList<Component>()
        // Frames are picked by title, so any other open frame with that title would be included
        // too.
        SwingUtilities.invokeAndWait { found = Frame.getFrames().filter { it.title == "Tankside Bridge" }.flatMap { all(it) } }
        return found
    }

    private fun labels() = window().filterIsInstance<JLabel>().filter { it.isVisible }.map { it.text }

    @Test
    fun showsTheCodeThenTheHouseholdThenANewCodeAfterLeaving() {
        val bridge = Bridge(Store(Files.createTempDirectory("win").toFile()), "Bridge", port = 48492, announce = false)
        bridge.start()
        try {
            BridgeWindow(bridge).open(false)
            SwingUtilities.invokeAndWait {}
            // The label shows the code in its formatted form.
            assertTrue(Wire.showCode(bridge.code!!) in labels(), labels().toString())
            bridge.joined(Household("h", "k", "Reef"))
            SwingUtilities.invokeAndWait {}
            assertTrue("Joined. Waiting for a phone to send the setup." in labels(), labels().toString())
            // The single text area logs the join together with the household's name.
            assertTrue(window().filterIsInstance<JTextArea>().single().text.contains("Joined Reef"))
            bridge.leave()
            SwingUtilities.invokeAndWait {}
            // bridge.code is read again here, so this checks the code shown after leaving, which
            // may differ from the first one.
            assertEquals(true, Wire.showCode(bridge.code!!) in labels(), labels().toString())
        } finally {
            bridge.stop()
        }
    }
}
