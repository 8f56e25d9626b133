/*
 * Runs outlet schedules and tank climate control against smart strips reached directly over the
 * local network, taking devices, schedules, tanks and sensors from the loaded Content. Each call
 * to tick finds the schedules whose minute has passed since the previous call. It launches run for
 * each one in its own coroutine, with retries that re-resolve the driver and can search the subnet
 * for a moved device through heal. checkAll probes every device, records reachability and hands
 * its rules to any backup timer. climatePass averages sensor readings per tank, lets a
 * ClimateController choose switches, and records problems in troubles. Drivers are cached per
 * device, and switches go through guarded so the Interlock clears conflicting outlets first,
 * except the releases in letGo, which set outlets directly.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.driver.DeviceRule
import com.home.smartstrip.driver.DriverType
import com.home.smartstrip.driver.Drivers
import com.home.smartstrip.driver.StripDriver
import com.home.smartstrip.driver.TuyaDriver
import com.home.smartstrip.sensor.Measurement
import com.home.smartstrip.share.Alert
import com.home.smartstrip.share.AlertBook
import com.home.smartstrip.share.Around
import com.home.smartstrip.share.Climate
import com.home.smartstrip.share.ClimateController
import com.home.smartstrip.share.ClimateWatch
import com.home.smartstrip.share.Content
import com.home.smartstrip.share.Interlock
import com.home.smartstrip.share.NetSensors
import com.home.smartstrip.share.Outside
import com.home.smartstrip.share.SDevice
import com.home.smartstrip.share.SSchedule
import com.home.smartstrip.share.STank
import com.home.smartstrip.share.TimedNow
import com.home.smartstrip.share.Wire
import java.net.InetSocketAddress
import java.net.Socket
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The schedule engine: at the right minute it turns the scheduled outlet,
 * directly on the device over the LAN, and holds each tank's climate.
 */
class Engine(
    private val log: (String) -> Unit,
    /**
     * Fired when a device turns out to be answering from a new address - it was
     * found by sweeping the network.
     */
    private val onMoved: (deviceId: Long, host: String) -> Unit = { _, _ -> },
) {
    // The supervisor job keeps one schedule coroutine that throws from cancelling the scope or its
    // sibling runs; the IO dispatcher suits the blocking driver and socket work.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Used by map to parse device params and outlet names, skipping keys it does not know.
    private val lenient = Json { ignoreUnknownKeys = true }

    // Volatile so that a Content handed to load on one thread is seen by coroutines on the IO
    // pool; each read takes whatever snapshot is current at that moment.
    @Volatile private var content = Content()

    /** The driver for each device. Rebuilt only when the device's type, host or params change. */
    private val drivers = HashMap<Long, Pair<SDevice, StripDriver>>()

    /** When we last looked, so a missed minute is not missed for good. */
    private var last: ZonedDateTime? = null

    /** When we last tried to heal each device - so a dead one is not searched for on every check. */
    private val lastHeal = HashMap<Long, Long>()

    /** deviceId -> reachable from this phone right now. */
    val reachable = ConcurrentHashMap<Long, Boolean>()

    /** What is currently wrong, each written out once and cleared when it is fixed. */
    val troubles = AlertBook()

    /** Whether this phone's country reads Fahrenheit. */
    private val fahrenheit = setOf("US", "BS", "BZ", "KY", "LR", "PW", "FM", "MH").contains(Locale.getDefault().country)

    /**
     * Reads a sensor this phone hears over its own radio, by its MAC address.
     * Null when nothing is heard.
     */
    @Volatile
    var ble: (String) -> Measurement? = { null }

    // Matches six colon-separated hex pairs such as AA:BB:CC:DD:EE:FF; in climatePass such a
    // sensor is read through ble instead of NetSensors.
    private val MAC = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$")

    /** Control state per tank, kept across passes. */
    private val climate = HashMap<Long, ClimateController>()

    /** The settings as of the last pass, per tank - to release what an edit switched this tank off from. */
    private val worked = HashMap<Long, Climate>()

    // Replaces the whole snapshot at once; cached drivers stay in place and are checked against
    // the new devices on their next use in driver.
    fun load(c: Content) {
        content = c
    }

    fun content(): Content = content

    // Parses a JSON object of strings to strings, as stored in a device's params and outletNames;
    // blank or malformed text yields an empty map, so callers fall back to "outlet <dpId>" names
    // and empty credentials.
    private fun map(text: String): Map<String, String> =
        runCatching { lenient.decodeFromString(MapSerializer(String.serializer(), String.serializer()), text) }
            .getOrDefault(emptyMap())

    // Synchronized because schedule coroutines, command, checkAll and climatePass all share the
    // drivers map through here. Returns null for an id not in the current content. Example: a
    // changed host makes the Triples unequal and a fresh driver is created, while a renamed device
    // keeps its old driver.
    @Synchronized
    private fun driver(deviceId: Long): Pair<SDevice, StripDriver>? {
        val device = content.devices.firstOrNull { it.id == deviceId } ?: return null
        val held = drivers[deviceId]
        // Keep the driver unless the device's type, host or params changed.
        if (held != null && held.first.let { driverWiring(it) == driverWiring(device) }) return held
        val made = device to Drivers.create(device.type, device.host, map(device.params))
        drivers[deviceId] = made
        return made
    }

    // Only enabled schedules of this device, in content order; this is the list a backup timer is
    // given in run and checkAll.
    internal fun rules(deviceId: Long): List<DeviceRule> =
        content.schedules
            .filter { it.enabled && it.deviceId == deviceId }
            .map { DeviceRule(it.dpId, it.turnOn, it.hour, it.minute, it.daysMask) }

    // Example: dpId "2" with outletNames {"2":"Lamp"} and turnOn true gives "Lamp on"; an unknown
    // device or a missing name gives "outlet 2 on".
    fun label(s: SSchedule): String {
        val outlet = content.devices.firstOrNull { it.id == s.deviceId }
            ?.let { map(it.outletNames)[s.dpId] } ?: "outlet ${s.dpId}"
        return "$outlet ${if (s.turnOn) "on" else "off"}"
    }

    /** The next enabled schedule and when it fires. */
    fun next(now: ZonedDateTime = ZonedDateTime.now()): Pair<SSchedule, ZonedDateTime>? =
        content.schedules
            .filter { it.enabled }
            .map { it to nextTrigger(it, now) }
            .minByOrNull { it.second }

    /** The next time [s] fires after [from], on a day it is set to run. */
    private fun nextTrigger(s: SSchedule, from: ZonedDateTime): ZonedDateTime {
        // Starts from today at the schedule's time, moves to tomorrow unless that is strictly
        // after from, then steps day by day to one the mask allows. Example: from Monday 09:00, a
        // Wednesday-only 08:30 schedule goes to Tuesday 08:30, then Wednesday 08:30.
        var c = from.withHour(s.hour).withMinute(s.minute).withSecond(0).withNano(0)
        if (!c.isAfter(from)) c = c.plusDays(1)
        while (!s.runsOn(c.dayOfWeek)) c = c.plusDays(1)
        return c
    }

    /**
     * The schedules that came due - on the minute - between [since] and [now].
     * At most the last ten minutes are caught up.
     */
    fun due(since: ZonedDateTime?, now: ZonedDateTime): List<SSchedule> {
        // Every minute from the one after since through the current one is checked once. Example:
        // since 08:05:30 and now 08:07:10 check 08:06 and 08:07; a null since checks only 08:07;
        // since 07:00 with now 08:00 is clamped to 07:50, eleven minutes. A second call within the
        // same minute finds nothing.
        val end = now.truncatedTo(ChronoUnit.MINUTES)
        var from = since?.truncatedTo(ChronoUnit.MINUTES)?.plusMinutes(1) ?: end
        if (from.isBefore(end.minusMinutes(10))) from = end.minusMinutes(10)
        val out = ArrayList<SSchedule>()
        var t = from
        while (!t.isAfter(end)) {
            content.schedules.filter {
                it.enabled && it.hour == t.hour && it.minute == t.minute && it.runsOn(t.dayOfWeek)
            }.let { out.addAll(it) }
            t = t.plusMinutes(1)
        }
        return out
    }

    // last is set before the runs are launched, so a slow or failing run never makes its minute
    // fire again; tick does not wait for the runs, which proceed concurrently.
    fun tick(now: ZonedDateTime = ZonedDateTime.now()) {
        val fire = due(last, now)
        last = now
        for (s in fire) scope.launch { run(s) }
    }

    /** Let the interlock clear conflicting outlets first, then set this one. */
    internal suspend fun guarded(pair: Pair<SDevice, StripDriver>, dpId: String, on: Boolean) {
        // Interlock gets a name for each outlet, the device's own name first, then the driver's
        // label. Exceptions from either step reach the caller.
        val names = map(pair.first.outletNames)
        Interlock.clear(pair.second, dpId, on) { o -> names[o.dpId] ?: o.label.orEmpty() }
        pair.second.setOutlet(dpId, on)
    }

    // alerts and frame need no device driver, so they are answered before the device lookup.
    suspend fun command(ask: Outside.Ask): Outside.Answer {
        if (ask.op == "alerts") return Outside.Answer(ok = true,
            notes = troubles.told().map { Outside.Note(it.key, it.title, it.text) })

        if (ask.op == "frame") {
            val cam = content.cameras.firstOrNull { it.id == ask.device }
            return Outside.frame(cam)
        }

        val pair = driver(ask.device)
            ?: return Outside.Answer(ok = false, error = "That device is not part of this aquarium any more")
        val names = map(pair.first.outletNames)
        // outlets returns at once and unknown ops return an error, so only set reaches the log
        // line below; an exception from guarded leaves command without an answer.
        when (ask.op) {
            "outlets" -> return Outside.Answer(ok = true, outlets =
                pair.second.outlets().map { Outside.Sw(it.dpId, it.on, it.label) })
            "set" -> guarded(pair, ask.dp, ask.on)
            else -> return Outside.Answer(ok = false, error =
                "This computer's Tankside Bridge is too old for that. Update it.")
        }
        val s = names[ask.dp] ?: "outlet ${ask.dp}"
        log("From outside: $s on ${pair.first.name} switched ${if (ask.on) "on" else "off"}")
        return Outside.Answer(ok = true)
    }

    /** Carry out one schedule, trying up to five times. */
    suspend fun run(s: SSchedule): Boolean {
        // The label is taken once from the content current at the start, even if a later attempt
        // sees a renamed outlet.
        val label = label(s)
        // Attempts 0 to 4: each failure waits 15 s before the next try except the last, which logs
        // instead. A device that never answers costs five tries of up to 20 s each plus four 15 s
        // waits.
        repeat(5) { attempt ->
            // Re-resolve each try: the device may have been found at a new address
            // in the meantime, and the driver rebuilds from the fresh one.
            val pair = driver(s.deviceId) ?: run {
                log("Skipped $label: its device is no longer in the setup")
                return false
            }
            try {
                // Hand the device's backup timer the full set of its rules first.
                pair.second.backup?.remember(rules(s.deviceId))
                // A timeout is turned into an exception by error, so it takes the same retry path
                // as a failure thrown by the driver.
                withTimeoutOrNull(20_000) { guarded(pair, s.dpId, s.turnOn) }
                    ?: error("no answer")
                // reachable is written on every attempt, so schedule runs and checkAll both keep
                // it current.
                reachable[s.deviceId] = true
                log("Turned $label")
                return true
            } catch (e: Exception) {
                reachable[s.deviceId] = false
                // Runs only after the second failure; heal limits itself to one search per device
                // every ten minutes, and its result is not needed because the next attempt
                // resolves the driver again.
                if (attempt == 1) heal(pair.first) // the strip may have moved address
                if (attempt == 4) log("Could not turn $label: ${e.message ?: "no answer"}")
                else delay(15_000)
            }
        }
        return false
    }

    /**
     * Look at every device: whether it answers, and, when it does, hand its
     * backup timer the current rules.
     */
    suspend fun checkAll() {
        // Devices are checked one after another, so one silent device can hold the loop for its
        // probe timeout and a whole subnet search.
        for (device in content.devices) {
            val pair = driver(device.id) ?: continue

            // A device that does not answer gets one search for a new address
            // before it is reported.
            var fine = withTimeoutOrNull(15_000) { runCatching { pair.second.outlets() }.isSuccess } == true
            // heal returning true means some address answered with this device's credentials; the
            // cached driver still uses the old host until content carrying the new host is loaded.
            if (!fine) fine = heal(device)
            // put returns the previous value, so the line is logged only when a device that
            // answered last time stops answering, not on a first check or repeated failures.
            if (reachable.put(device.id, fine) == true && !fine) {
                log("${device.name} has stopped answering")
            }

            // The key is per device; passing false once the device answers clears the alert.
            troubles.report("device/${device.id}/down", !fine, 600_000, System.currentTimeMillis()) {
                Alert("device/${device.id}/down", "${device.name} is offline",
                    "${device.name} is not answering at home. Check that it has power and is on your Wi-Fi. " +
                        "Until it is back, nothing it runs can be switched.")
            }
            if (!fine) continue

            // Devices without a backup timer stop here; failures and timeouts while handing over
            // rules are ignored.
            val backup = pair.second.backup ?: continue
            withTimeoutOrNull(15_000) { runCatching { backup.remember(rules(device.id)) } }
        }
    }

    /** Let go of everything [was] holding, and write down why. */
    private suspend fun letGo(controller: ClimateController, was: Climate, tankName: String) {
        // The controller chooses which outlets to switch from the settings passed in; this method
        // carries them out, logs each and goes on past failures, setting outlets directly without
        // the interlock.
        for (a in controller.sensorLost(was)) {
            val pair = driver(a.deviceId) ?: continue
            val name = map(pair.first.outletNames)[a.dpId] ?: "outlet ${a.dpId}"
            val ok = withTimeoutOrNull(20_000) {
                try {
                    pair.second.setOutlet(a.dpId, a.on); true
                } catch (e: Exception) {
                    false
                }
            } == true
            log("$tankName: ${if (ok) "turned $name off" else "could not turn $name off"}" +
                " (it is no longer held by the levels)")
        }
    }

    /** Everything [tankId] was holding, let go of. Called when its climate goes off. */
    private suspend fun release(tankId: Long, tankName: String) {
        // The controller is removed even when no settings were recorded for the tank, in which
        // case nothing is switched.
        val controller = climate.remove(tankId) ?: return
        val was = worked.remove(tankId) ?: return
        letGo(controller, was, tankName)
    }

    /**
     * What is on around this tank, and what the schedules say should be on now.
     */
    private suspend fun around(tank: STank, c: Climate, now: ZonedDateTime): Around {
        // Schedules become TimedNow events with minute-of-day times, e.g. 14:30 is 870; the day
        // passed uses ISO numbering, Monday 1 to Sunday 7.
        val on = TimedNow.on(content.schedules.map {
            TimedNow.Event(it.deviceId, it.dpId, it.turnOn, it.hour * 60 + it.minute, it.daysMask, it.enabled)
        }, now.dayOfWeek.value, now.hour * 60 + now.minute)
        val states = HashMap<String, Boolean>()
        val spare = ArrayList<Pair<Long, String>>()
        // Keys in this method take the form deviceId/dpId, e.g. 7/2, the same form used in states.
        val ruled = c.rules.map { "${it.deviceId}/${it.dpId}" }.toSet()
        // The tank's own devices, plus every device its rules name.
        val mine = runCatching {
            // tank.deviceIds holds a JSON list of ids; bad JSON leaves only the devices named by
            // rules.
            Wire.json.decodeFromString(ListSerializer(Long.serializer()), tank.deviceIds)
        }.getOrDefault(emptyList())
        val ids = (mine + c.rules.map { it.deviceId }).distinct()
        for (id in ids) {
            val pair = driver(id) ?: continue
            val names = map(pair.first.outletNames)
            // A device that fails or takes over 12 s is skipped, so its outlets are absent from
            // both states and spare.
            val outlets = withTimeoutOrNull(12_000) { runCatching { pair.second.outlets() }.getOrNull() } ?: continue
            outlets.forEach {
                states["$id/${it.dpId}"] = it.on
                if ("$id/${it.dpId}" !in ruled) {
                    // Whether an outlet no rule holds warms the tank is judged from its name.
                    val name = names[it.dpId] ?: it.label.orEmpty()
                    if (TimedNow.warms(name)) spare.add(id to it.dpId)
                }
            }
        }
        return Around(states, on, spare)
    }

    /**
     * Hold the temperature and humidity of every tank with climate set, from the
     * sensors assigned to it - whether they are radios this phone hears or ones
     * answering over the network. A tank with neither is released.
     */
    suspend fun climatePass(now: ZonedDateTime = ZonedDateTime.now()) {
        // Read once, so a load during the pass cannot mix two setups within it.
        val c = content
        val net = c.sensors.filter { NetSensors.isNet(it.address) }
        // Given the network sensor addresses of every tank, not only those with climate on.
        NetSensors.keepOnly(net.map { it.address }.toSet())
        val at = System.currentTimeMillis()

        // Let go of what a deleted tank was holding.
        (climate.keys - c.tanks.map { it.id }.toSet()).forEach { release(it, "A removed tank") }

        for (tank in c.tanks) {
            // This local shadows the climate field, which is why the controller map is reached as
            // this.climate below.
            val climate = Climate.decode(tank.climate)
            val mine = net.filter { it.tankId == tank.id }
            // A sensor on this tank with a MAC address is one this phone hears over its own radio.
            val byRadio = c.sensors.filter { it.tankId == tank.id && it.address.matches(MAC) }
            // Released when climate is off, has no rules, or the tank has no sensor of either
            // kind.
            if (!climate.enabled || climate.rules.isEmpty() || (mine.isEmpty() && byRadio.isEmpty())) {
                // Nothing to hold: let go of what the last settings held.
                release(tank.id, tank.name); continue
            }
            val controller = this.climate.getOrPut(tank.id) { ClimateController() }

            // Let go of outlets held by rules removed since the last pass.
            worked[tank.id]?.let { before ->
                letGo(controller, before.copy(rules = before.rules.filter { it !in climate.rules }), tank.name)
            }
            // Stored after the comparison above, so the next pass lets go of any rule present here
            // but missing from its own settings.
            worked[tank.id] = climate

            // Network readings that fail or are older than ten minutes are dropped; radio readings
            // are used as ble returns them.
            val heard = mine.mapNotNull { runCatching { NetSensors.read(it.address) }.getOrNull() }
                .filter { at - it.at < 600_000 } // 10 minutes
            // What this phone hears for itself.
            val radio = byRadio.mapNotNull { ble(it.address) }
            // Mean over both sources, e.g. 24.0 and 26.0 give 25.0; null with none, so temperature
            // can be present while humidity is not.
            val temp = (heard.mapNotNull { it.tempC } + radio.mapNotNull { it.tempC })
                .let { if (it.isNotEmpty()) it.average() else null }
            val hum = (heard.mapNotNull { it.humidity } + radio.mapNotNull { it.humidity })
                .let { if (it.isNotEmpty()) it.average() else null }

            // Told only once nothing has been heard for half an hour.
            val deaf = temp == null && hum == null
            troubles.report("tank/${tank.id}/silent", deaf, 1_800_000, at) {
                Alert("tank/${tank.id}/silent", "${tank.name}: no reading from its sensor",
                    "Nothing has been heard from this tank's sensor for half an hour, so its levels are not being held. Check the sensor.")
            }

            // A reading outside the climate its rules describe.
            val wrong = if (deaf) null
                else ClimateWatch.trouble(climate, now.hour * 60 + now.minute, temp, hum, fahrenheit)
            // ClimateWatch's text becomes the alert body; when nothing is wrong the alert is
            // inactive and its empty text is unused.
            troubles.report("tank/${tank.id}/range", wrong != null, 900_000, at) {
                Alert("tank/${tank.id}/range", "${tank.name} needs a look", wrong.orEmpty())
            }

            val around = around(tank, climate, now)

            // Passes zero where the reports above pass ten, fifteen or thirty minutes.
            fun tell(key: String, active: Boolean, title: String, text: String) =
                troubles.report("tank/${tank.id}/$key", active, 0, at) { Alert("tank/${tank.id}/$key", title, text) }

            // The lowest battery among radio sensors; network readings add none. Example: 12 is at
            // most 15, so the alert is active.
            val battery = radio.mapNotNull { it.battery }.minOrNull()
            tell("battery", battery != null && battery <= 15, "${tank.name}: the sensor's battery is low",
                "It is at ${battery ?: 0}%. Change it soon: with no sensor the tank cannot hold its levels.")

            // Without readings the controller decides from the surroundings alone; otherwise it
            // gets the averaged readings.
            val actions = if (deaf) {
                controller.sensorLost(climate, around, now.hour * 60 + now.minute, at)
            } else {
                controller.decide(climate, now.hour * 60 + now.minute, temp, hum, at, around)
            }

            // These flags are read after the decision above, so they reflect this pass.
            tell("overheat", controller.overheated, "${tank.name}: FAR TOO HOT",
                "The tank is well above the temperature it should hold. Everything that makes heat has been switched off until it cools. Check the tank now.")
            tell("fogger", controller.foggerDry, "${tank.name}: the fogger may be out of water",
                "It has been on for ten minutes and the humidity has not risen. Check its water.")
            tell("emergency", controller.emergency, "${tank.name}: EMERGENCY, too cold",
                "The heater is on but the tank keeps getting colder. The lamp has been switched on to help. Check the heater now.")
            // A failure or 20 s timeout is handed back through failed, so the controller learns
            // the switch did not happen.
            for (a in actions) {
                val pair = driver(a.deviceId) ?: continue
                val name = map(pair.first.outletNames)[a.dpId] ?: "outlet ${a.dpId}"
                val ok = withTimeoutOrNull(20_000) {
                    try {
                        guarded(pair, a.dpId, a.on); true
                    } catch (e: Exception) {
                        false
                    }
                } == true
                if (ok) log("${tank.name}: turned $name ${if (a.on) "on" else "off"} (${a.why})")
                else { controller.failed(a); log("${tank.name}: could not switch $name") }
            }
        }
    }

    /** Find the device on this network and remember where, rather than leaving it silent. */
    private suspend fun heal(d: SDevice): Boolean {
        // Every other device type reports no search.
        if (d.type != DriverType.TUYA.id) return false // only Tuya strips are searched for
        // At most one search per device every ten minutes.
        val now = System.currentTimeMillis()
        // A device never searched counts as 0, so its first search always passes; the time is
        // stored before searching, so a failed search also waits ten minutes.
        // Checked and stamped under one lock, since failed runs may heal at once.
        synchronized(lastHeal) {
            if (now - (lastHeal[d.id] ?: 0L) < 600_000) return false
            lastHeal[d.id] = now
        }
        // Without a local prefix there is nothing to sweep; otherwise the candidates are the
        // prefix with 1 to 254 appended, minus the device's current host.
        val prefix = Wire.localPrefix() ?: return false
        val p = map(d.params)
        // Knock on port 6668 of every other address in the subnet, 32 at a time.
        val found = ConcurrentHashMap.newKeySet<String>()
        // Each knock gives up after 700 ms; awaitTermination blocks this coroutine's thread for at
        // most 40 s, after which checks still running are not waited for.
        val pool = Executors.newFixedThreadPool(32)
        ((1..254).map { "$prefix$it" } - d.host).forEach { ip ->
            pool.execute {
                runCatching {
                    Socket().use {
                        it.connect(InetSocketAddress(ip, 6668), 700)
                        found.add(ip)
                    }
                }
            }
        }
        pool.shutdown()
        pool.awaitTermination(40, TimeUnit.SECONDS)
        // Each address with the port open is tried with the device's own devId and localKey,
        // version "3.4" when none is set; the first that lists its outlets within 6 s is taken,
        // and every probe is closed.
        for (ip in found) {
            val probe = TuyaDriver(
                ip, p["devId"].orEmpty(), p["localKey"].orEmpty(), p["version"] ?: "3.4")
            val ok = withTimeoutOrNull(6_000) { runCatching { probe.outlets() }.isSuccess } == true
            runCatching { probe.close() }
            if (ok) {
                log("${d.name} moved to $ip")
                // The new host is passed through the constructor's callback; the engine does not
                // change content itself.
                onMoved(d.id, ip)
                return true
            }
        }
        return false
    }

    // Only these three fields decide whether driver keeps a cached driver.
    private fun driverWiring(d: SDevice) = Triple(d.type, d.host, d.params)

    companion object {
        // Gives times such as 8:05 PM, in the default locale.
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")
    }
}
