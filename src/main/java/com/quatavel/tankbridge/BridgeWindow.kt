package com.quatavel.tankbridge

import com.home.smartstrip.share.Wire
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Image
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.UIManager
import kotlin.system.exitProcess

/**
 * The bridge's window: shows the pairing code until the computer has joined, then the state of
 * the devices and phones, plus a log of recent activity. Closing it hides it to the tray if there
 * is one, otherwise minimises it.
 */
class BridgeWindow(private val bridge: Bridge) {

    /**
     * The frame is only ever hidden or minimised by this class, never disposed, so the same
     * components are reused for the life of the process.
     */
    private val frame = JFrame("Tankside Bridge")
    private val headline = JLabel()
    private val detail = JLabel()
    private val codeLabel = JLabel()
    private val activity = JTextArea()
    private val leave = JButton("Disconnect from this aquarium")
    /**
     * Null when the platform has no system tray or creating the icon failed; open and the close
     * handler both check it to choose between hiding and minimising.
     */
    private var tray: TrayIcon? = null

    /**
     * Everything runs on the Swing event thread. The look and feel is set before build so the new
     * components pick it up. Bridge change notifications are re-posted with invokeLater, so
     * refresh always touches components on that thread.
     */
    fun open(hidden: Boolean) = SwingUtilities.invokeLater {
        // A failure to set the system look and feel is ignored and the default one stays.
        runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
        build()
        // This first refresh runs before the tray exists, so the tray tooltip is only set from the
        // next change onward.
        refresh()
        bridge.onChange { SwingUtilities.invokeLater { refresh() } }
        // The tray must be created before the hidden check below, because that check decides
        // between hiding and minimising based on it.
        tray = makeTray()
        frame.isVisible = true
        if (hidden) {
            // Hide to the tray when there is one, otherwise only minimise.
            if (tray != null) frame.isVisible = false else frame.extendedState = JFrame.ICONIFIED
        }
    }

    private fun build() {
        // Several icon sizes are supplied so the platform can pick the one that fits each place it
        // shows the window.
        frame.iconImages = listOf(16, 32, 64, 128).map { icon(it) }
        headline.font = headline.font.deriveFont(Font.BOLD, 16f)
        codeLabel.font = Font(Font.MONOSPACED, Font.BOLD, 34)
        codeLabel.alignmentX = JComponent.LEFT_ALIGNMENT
        headline.alignmentX = JComponent.LEFT_ALIGNMENT
        detail.alignmentX = JComponent.LEFT_ALIGNMENT
        activity.isEditable = false
        activity.font = Font(Font.MONOSPACED, Font.PLAIN, 12)

        val top = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(16, 18, 10, 18)
            add(headline); add(Box.createVerticalStrut(8))
            add(detail); add(Box.createVerticalStrut(8))
            add(codeLabel)
        }

        val quit = JButton("Quit").apply {
            addActionListener {
                val sure = JOptionPane.showConfirmDialog(
                    frame,
                    "Quit Tankside Bridge? Schedules will stop running from this computer.",
                    "Quit", JOptionPane.OK_CANCEL_OPTION,
                )
                // exitProcess ends the whole JVM, so the bridge stops along with the window.
                if (sure == JOptionPane.OK_OPTION) exitProcess(0)
            }
        }
        leave.addActionListener {
            val sure = JOptionPane.showConfirmDialog(
                frame,
                "Disconnect this computer from the aquarium? It will forget the setup and stop running its schedules.",
                "Disconnect", JOptionPane.OK_CANCEL_OPTION,
            )
            // Only an OK answer reaches bridge.leave. Cancel or closing the dialog does nothing.
            if (sure == JOptionPane.OK_OPTION) bridge.leave()
        }

        val buttons = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            border = BorderFactory.createEmptyBorder(8, 18, 14, 18)
            add(leave); add(Box.createHorizontalGlue()); add(quit)
        }

        val scroll = JScrollPane(activity).apply {
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(0, 18, 0, 18),
                BorderFactory.createEtchedBorder(),
            )
        }

        frame.contentPane.layout = BorderLayout()
        frame.contentPane.add(top, BorderLayout.NORTH)
        frame.contentPane.add(scroll, BorderLayout.CENTER)
        frame.contentPane.add(buttons, BorderLayout.SOUTH)
        frame.minimumSize = Dimension(520, 420)
        frame.setSize(580, 480)
        frame.setLocationRelativeTo(null)
        // The default close action is turned off so that the listener below decides. Closing the
        // window never ends the program.
        frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent?) {
                if (tray != null) frame.isVisible = false else frame.extendedState = JFrame.ICONIFIED
            }
        })
    }

    private fun refresh() {
        headline.text = bridge.headline()

        val code = bridge.code
        // The pairing view appears only while the bridge is not joined and has a code. A bridge
        // that is not joined but has no code falls through to the status view.
        if (!bridge.joined() && code != null) {
            // The firewall hint is added only when os.name starts with "Windows", ignoring case.
            val firewall = if (System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) {
                "<br><br>If Windows asks whether to allow this program on your network, choose <b>Allow</b>."
            } else ""
            detail.text = "<html>In the Tankside app on a phone that is on this Wi-Fi, open" +
                "<br><b>Tank setup &rarr; Share this aquarium &rarr; Add a computer</b> and type this code:$firewall</html>"
            codeLabel.text = Wire.showCode(code)
            codeLabel.isVisible = true
        } else {
            val snap = bridge.snapshot()
            val devices = snap?.content?.devices.orEmpty()
            // Only devices whose reachable entry is exactly false count as down. A device with no
            // entry yet is not listed.
            val down = devices.filter { bridge.engine.reachable[it.id] == false }.map { it.name }
            // Phones seen within the last ten minutes count as at home.
            val home = bridge.members().filter { System.currentTimeMillis() - it.lastSeen < 600_000 }.map { it.name }
            // Order shown: unreachable devices in red (only if any), then who is at home, then the
            // reminder that closing does not stop the program.
            val lines = buildList {
                if (down.isNotEmpty())
                    add("<font color='#b3261e'>Not answering: ${down.joinToString(", ")}</font>")
                add(if (home.isEmpty()) "No phones at home right now. This computer is keeping the schedules."
                    else "At home now: ${home.joinToString(", ")}")
                add("Leave this program running. Closing the window does not stop it.")
            }
            detail.text = "<html>${lines.joinToString("<br>")}</html>"
            codeLabel.isVisible = false
        }

        // Disconnecting is offered only once joined, since before that there is no setup to
        // forget.
        leave.isVisible = bridge.joined()
        activity.text = bridge.recent().joinToString("\n")
        // Moving the caret to the end keeps the scroll pane showing the newest activity line.
        activity.caretPosition = activity.document.length
        // The tooltip is cut to 120 characters. The safe call skips it while no tray exists.
        tray?.toolTip = "Tankside Bridge: ${bridge.headline()}".take(120)
    }

    private fun makeTray(): TrayIcon? {
        if (!SystemTray.isSupported()) return null
        // Any failure while building or adding the tray icon yields null, so the window falls back
        // to minimising on close.
        return runCatching {
            val size = SystemTray.getSystemTray().trayIconSize
            val menu = PopupMenu()
            menu.add(MenuItem("Open Tankside Bridge").apply { addActionListener { show() } })
            menu.add(MenuItem("Quit").apply { addActionListener { exitProcess(0) } })
            // The icon is drawn at the larger tray dimension but never below 16. For example, a
            // 24×16 tray slot gets a 24-pixel image, and auto-size scales it to fit.
            TrayIcon(icon(maxOf(size.width, size.height, 16)), "Tankside Bridge", menu).apply {
                isImageAutoSize = true
                addActionListener { show() }
                SystemTray.getSystemTray().add(this)
            }
        }.getOrNull()
    }

    /**
     * Can be called from tray menu callbacks. Setting NORMAL undoes a minimise before the frame is
     * brought to the front.
     */
    private fun show() = SwingUtilities.invokeLater {
        frame.isVisible = true
        frame.extendedState = JFrame.NORMAL
        frame.toFront()
    }

    companion object {
        /** Draws the app icon: a tank part filled with water, standing on a base, on a dark rounded square. */
        fun icon(size: Int): Image {
            // An ARGB image leaves the corners outside the rounded square transparent.
            val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            val g = img.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val s = size.toFloat()
            g.color = Color(28, 36, 34)
            g.fill(RoundRectangle2D.Float(0f, 0f, s, s, s * 0.22f, s * 0.22f))

            // All shapes scale with the size. At 32 pixels the tank outline starts at x≈5.1, y≈7.0
            // and is ≈21.8 wide and 16 high.
            val x = s * 0.16f; val y = s * 0.22f; val w = s * 0.68f; val h = s * 0.50f
            // The water fills the lower 65% of the tank, starting 35% down. The gradient runs from
            // lighter blue at the water line to darker blue at the bottom.
            g.paint = GradientPaint(0f, y + h * 0.35f, Color(79, 195, 217), 0f, y + h, Color(27, 111, 143))
            g.fill(RoundRectangle2D.Float(x, y + h * 0.35f, w, h * 0.65f, s * 0.05f, s * 0.05f))
            g.color = Color(230, 242, 238)
            // The outline width is at least one pixel. At size 16, 0.06×16 = 0.96, which is raised
            // to 1.
            g.stroke = BasicStroke(maxOf(1f, s * 0.06f))
            g.draw(RoundRectangle2D.Float(x, y, w, h, s * 0.08f, s * 0.08f))
            g.color = Color(138, 106, 69)
            // The base sits 0.04×size below the tank and overhangs it by 0.04×size on each side.
            g.fill(RoundRectangle2D.Float(x - s * 0.04f, y + h + s * 0.04f, w + s * 0.08f, s * 0.09f, s * 0.03f, s * 0.03f))
            // Disposing releases the graphics context once drawing is finished. The image itself
            // stays usable.
            g.dispose()
            return img
        }
    }
}
