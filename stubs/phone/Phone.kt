/*
 * Stand-in for the Tankside phone app (a host program this machine lacks). It plays the phone by
 * calling the project's own guest side of ShareNode, kind "phone", and keeps its household and
 * last snapshot in phone.json beside where it runs (or --state=FILE).
 *
 *   pair CODE        pair with the bridge showing CODE, giving it this phone's household
 *   sync FILE        send FILE (a Content or Snapshot JSON) as the next revision, print the answer
 *   notes            print the bridge's notes
 *   remove MEMBER    sync a snapshot that removes MEMBER
 *   outside outlets DEVICE | outside set DEVICE OUTLET on|off | outside alerts | outside frame CAMERA FILE
 *                    ask through the relay (--relay=URL, default https://relay.example) with the
 *                    outside key of the last snapshot, as the phone does away from home
 *
 * --bridge=HOST:PORT (default 127.0.0.1:48320) is where the bridge is looked for.
 */
package stubs.phone

import com.home.smartstrip.share.Content
import com.home.smartstrip.share.Household
import com.home.smartstrip.share.NodeHost
import com.home.smartstrip.share.Outside
import com.home.smartstrip.share.ShareNode
import com.home.smartstrip.share.Snapshot
import com.home.smartstrip.share.Wire
import java.io.File
import kotlin.system.exitProcess
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class PhoneState(val id: String, val household: Household, val snapshot: Snapshot? = null)

fun main(args: Array<String>) {
    val opts = args.filter { it.startsWith("--") }.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=') }
    val words = args.filter { !it.startsWith("--") }
    val file = File(opts["state"] ?: "phone.json")
    var state = runCatching { Wire.json.decodeFromString<PhoneState>(file.readText()) }.getOrElse {
        PhoneState(Wire.newId(), Household(Wire.newId(), Wire.newId() + Wire.newId(), "Home"))
    }
    val (host, port) = (opts["bridge"] ?: "127.0.0.1:48320").split(':').let { it[0] to (it.getOrNull(1)?.toInt() ?: 48320) }
    val node = ShareNode(object : NodeHost {
        override fun household() = state.household
        override fun merge(theirs: Snapshot?) = theirs
        override fun joined(household: Household) {}
    }, state.id, "Phone stand-in", "phone").also { it.knockPort = port }
    fun save() = file.writeText(Wire.json.encodeToString(state))
    fun send(content: Content) {
        val peer = node.hello(host, port) ?: fail("No bridge answers at $host:$port")
        val mine = Snapshot((state.snapshot?.rev ?: 0) + 1, System.currentTimeMillis(), state.id, content)
        val back = node.sync(peer, state.household, mine) ?: fail("The bridge refused the sync")
        state = state.copy(snapshot = if (back.newerThan(mine)) back else mine)
        save()
        println(Wire.json.encodeToString(back))
    }
    when (words.firstOrNull()) {
        "pair" -> {
            val code = words.getOrNull(1) ?: fail("pair CODE")
            val (peer, reply) = node.pairWithCode(code, state.household, listOf(host)) ?: fail("No bridge took that code")
            if (!reply.ok) fail("${peer.hello.name} is full")
            save()
            println("Paired with ${peer.hello.name} at ${peer.address}:${peer.hello.port}")
        }
        "sync" -> {
            val text = File(words.getOrNull(1) ?: fail("sync FILE")).readText()
            send(runCatching { Wire.json.decodeFromString<Snapshot>(text).content }
                .getOrElse { Wire.json.decodeFromString<Content>(text) })
        }
        "notes" -> {
            val notes = node.notes(host, state.household, port) ?: fail("The bridge gave no notes")
            if (notes.isEmpty()) println("No notes")
            notes.forEach { println("${it.key}: ${it.title} — ${it.text}") }
        }
        "remove" -> {
            val member = words.getOrNull(1) ?: fail("remove MEMBER")
            val content = state.snapshot?.content ?: Content()
            send(content.copy(removed = content.removed + member))
        }
        "outside" -> {
            val content = state.snapshot?.content ?: fail("Sync a snapshot with outside on first")
            val away = Household(state.household.id, content.outsideKey.ifBlank { fail("The snapshot has no outside key") }, state.household.name)
            val ask = when (words.getOrNull(1)) {
                "outlets" -> Outside.Ask("outlets", device = words.getOrNull(2)?.toLongOrNull() ?: fail("outside outlets DEVICE"))
                "set" -> Outside.Ask("set", device = words.getOrNull(2)?.toLongOrNull() ?: fail("outside set DEVICE OUTLET on|off"),
                    dp = words.getOrNull(3) ?: fail("outside set DEVICE OUTLET on|off"), on = words.getOrNull(4) == "on")
                "alerts" -> Outside.Ask("alerts")
                "frame" -> Outside.Ask("frame", device = words.getOrNull(2)?.toLongOrNull() ?: fail("outside frame CAMERA FILE"))
                else -> fail("outside outlets DEVICE | outside set DEVICE OUTLET on|off | outside alerts | outside frame CAMERA FILE")
            }
            val answer = Outside.ask(away, ask, opts["relay"] ?: Outside.RELAY)
            if (!answer.ok) fail("Refused: ${answer.error}")
            answer.outlets.forEach { println("${it.id} ${if (it.on) "on" else "off"} ${it.label.orEmpty()}") }
            answer.notes.forEach { println("${it.key}: ${it.title} — ${it.text}") }
            if (answer.picture.isNotEmpty()) File(words.getOrElse(3) { "frame.jpg" }).writeBytes(java.util.Base64.getDecoder().decode(answer.picture))
                .also { println("Frame saved in ${words.getOrElse(3) { "frame.jpg" }}") }
            else if (answer.outlets.isEmpty() && answer.notes.isEmpty()) println("Done")
        }
        else -> fail("pair CODE | sync FILE | notes | remove MEMBER | outside …")
    }
}

private fun fail(message: String): Nothing {
    System.err.println(message)
    exitProcess(1)
}
