/*
 * Turns each climate reading into on/off Actions for the appliances of a Climate's rules,
 * remembering per "deviceId/dpId" key what it last asked for, when that state last changed and
 * when it was last sent. decide is the main path: it prunes expired hand holds, spots hand
 * switches, paces the misting humidifiers by humidity, runs the cold guard and then the heat cut,
 * holds the fans off around fogging, and finally applies each rule's band hysteresis. sensorLost
 * takes over when there is no reading. manual and failed let callers clear what is remembered
 * about one appliance. Every returned Action is already recorded in the maps as sent.
 */
package com.home.smartstrip.share

/**
 * Decides, tick by tick, which appliances of a climate to switch: the
 * hysteresis, the pacing, the hold after a switch by hand and the guards
 * against a tank that is far too cold or far too hot.
 */
class ClimateController(
    /** Never flip the same appliance more often than this. */
    private val minFlipMs: Long = 2 * 60_000,
    /** With nothing to change, send the same state again after this long. */
    private val repeatMs: Long = 10 * 60_000,
    /** How long the fans stay off after the fogger stops. */
    private val settleMs: Long = 15 * 60_000,
    /** How long a board is left alone after it was switched by hand. */
    private val manualMs: Long = 20 * 60_000,

    /**
     * How long every heater must have been on before a cold reading counts as
     * an emergency.
     */
    private val emergencyAfterMs: Long = 20 * 60_000,
    /** How far below the band counts as an emergency. */
    private val emergencyDropC: Double = 2.0,
    /**
     * How far above the band the air may be before the heaters are cut
     * outright.
     */
    private val cutoffOverC: Double = 3.0,
    /**
     * How long it may go without a reading before the heaters are switched by
     * the clock.
     */
    private val fallbackAfterMs: Long = 15 * 60_000,
) {
    /** What we believe each appliance to be. */
    private val wanted = HashMap<String, Boolean>()
    /**
     * When each key last changed state, checked against minFlipMs; a missing entry reads as 0 in
     * decide, so a first change is never held back.
     */
    private val lastFlip = HashMap<String, Long>()
    /**
     * When each key was last put into an Action; drives the repeatMs resend and the 90-second
     * grace before a differing reported state counts as a hand switch.
     */
    private val lastSent = HashMap<String, Long>()

    /**
     * The last decide that found a humidifier running; 0 means never, which keeps settling off
     * until one has run.
     */
    private var lastFog = 0L
    /**
     * Key to the moment its hand hold ends; decide prunes entries that have reached it.
     */
    private val manualUntil = HashMap<String, Long>()

    /** The misting humidifiers resting because the air is damp enough. */
    private val resting = HashSet<String>()

    /** The lamps forced on, and when it was last asked again. */
    private val lampsOn = HashMap<String, Long>()

    /** The lamps (or, without lamps, the heaters) forced off, and when it was last asked again. */
    private val lampsCut = HashMap<String, Long>()

    /**
     * When each humidifier was first seen on in its current run, with the
     * humidity at that moment. Forgotten once it is off.
     */
    private val fogSince = HashMap<String, Pair<Long, Double?>>()

    /**
     * Set when a humidifier has been on for ten minutes and the humidity has
     * risen by less than two points while still below 90%.
     */
    var foggerDry: Boolean = false
        /**
         * Recomputed from scratch at the end of every decide, so it clears as soon as no
         * humidifier meets the test.
         */
        private set

    /** When the last temperature or humidity reading arrived. */
    private var lastHeard = 0L

    /** It stays too cold with the heaters on and the lamps are forced on. */
    val emergency: Boolean get() = lampsOn.isNotEmpty()

    /** The air is far above the band and the heaters are forced off. */
    val overheated: Boolean get() = lampsCut.isNotEmpty()

    /**
     * Maps key appliances as "deviceId/dpId", and parsing a key back splits at the first '/',
     * which is enough because a Long id holds none.
     */
    data class Action(val deviceId: Long, val dpId: String, val on: Boolean, val why: String)

    /**
     * The heaters run by the day and night clock while the sensor is silent,
     * with the state last sent and when.
     */
    private val onTheClock = HashMap<String, Pair<Boolean, Long>>()

    /**
     * Called when there is no reading. Once none has arrived for
     * [fallbackAfterMs], the heaters follow the day and night clock and
     * everything else this controller switched on is released; before that,
     * everything it switched on is released and the forced lamps go back to
     * their schedule.
     */
    fun sensorLost(c: Climate, around: Around = Around(), minuteOfDay: Int = -1, now: Long = System.currentTimeMillis()): List<Action> {
        // Clock mode needs a real minute, an enabled climate and at least one earlier reading.
        // With lastHeard still 0 the release path below runs instead. For example, with a reading
        // at 10:00 and the default 15 minutes, a call at 10:14 releases, while one at 10:15 puts
        // the heaters on the clock.
        if (minuteOfDay >= 0 && c.enabled && lastHeard != 0L && now - lastHeard >= fallbackAfterMs) {
            // Only on entering clock mode (onTheClock empty) is the release path run once, through
            // a call with minuteOfDay -1, which cannot re-enter this branch. Its heater Actions
            // are dropped because the loop below decides heaters.
            val out = if (onTheClock.isEmpty()) sensorLost(c, around, -1)
                .filterNot { a -> c.rules.any { it.role == ROLE_HEAT && it.deviceId == a.deviceId && it.dpId == a.dpId } }
                .toMutableList() else mutableListOf<Action>()
            // Heaters go on by day and off by night.
            val day = c.isDay(minuteOfDay)
            for (r in c.rules.filter { it.role == ROLE_HEAT }) {
                val last = onTheClock[key(r)]
                // A heater is resent only when the day state changed or repeatMs has passed. For
                // example, one sent on at 10:15 is sent again at 10:25 if it is still day.
                if (last != null && last.first == day && now - last.second < repeatMs) continue
                onTheClock[key(r)] = day to now
                out.add(Action(r.deviceId, r.dpId, day, "no reading from the sensor: the heater is on the clock"))
            }
            return out
        }
        // Only appliances this controller believes it turned on are switched off, and any the
        // schedule has on are left to it.
        val out = c.rules.filter { wanted[key(it)] == true && key(it) !in around.scheduledOn }
            .map { Action(it.deviceId, it.dpId, false, "no reading from the sensor") }.toMutableList()
        // Dropping wanted and lastSent makes the next decide treat each rule as new and send its
        // state at once, while the kept lastFlip still paces it by minFlipMs.
        c.rules.forEach { wanted.remove(key(it)); lastSent.remove(key(it)) }
        // hand the forced lamps back to their schedule.
        lampsOn.keys.forEach { k ->
            val (d, dp) = k.substringBefore('/').toLong() to k.substringAfter('/')
            // Each forced lamp follows its schedule: on only if scheduledOn holds its key.
            out.add(Action(d, dp, k in around.scheduledOn, "no reading from the sensor"))
        }
        // Clearing lampsOn makes emergency false, and clearing resting starts the misting
        // humidifiers out as misting again.
        lampsOn.clear(); resting.clear()
        return out
    }

    /**
     * Someone switched this by hand: leave it alone for [manualMs] and forget
     * what we believed about it.
     */
    fun manual(deviceId: Long, dpId: String, now: Long = System.currentTimeMillis()) {
        val k = "$deviceId/$dpId"
        // decide honours the hold while manualUntil is past now and prunes it once now reaches it.
        manualUntil[k] = now + manualMs
        // lastFlip is kept, so the first change after the hold still waits out minFlipMs.
        wanted.remove(k); lastSent.remove(k); resting.remove(k)
    }

    /**
     * A command came back wrong, so forget what we believed about it and
     * try again.
     */
    fun failed(a: Action) {
        val k = "${a.deviceId}/${a.dpId}"
        // Unlike manual, no hold is set and lastFlip is dropped as well, so the next decide may
        // send this rule's state at once.
        wanted.remove(k); lastFlip.remove(k); lastSent.remove(k)
    }

    private fun key(r: ClimateRule) = "${r.deviceId}/${r.dpId}"

    /** What a rule ought to be doing, or null when the reading does not say. */
    private fun want(role: String, value: Double?, band: Range?): Boolean? {
        // the air keeps moving without a reading; nothing else is decided.
        if (value == null || band == null) return if (role == ROLE_AIR) true else null
        // Each role is a hysteresis, and null means "keep the previous state", which decide then
        // takes from wanted. For heat with lo 24 and mid 26: 23.5 gives true, 27 gives false and
        // 25 gives null.
        return when (role) {
            // heaters and humidifiers come on below the band and go off at its
            // middle; in between they keep what they had.
            ROLE_HEAT -> if (value < band.lo) true else if (value >= band.mid) false else null
            ROLE_HUMIDIFY -> if (value < band.lo) true else if (value >= band.mid) false else null
            ROLE_DRY, ROLE_COOL -> if (value > band.hi) true else if (value <= band.mid) false else null
            // the air runs from the middle of the band up and stops below it.
            ROLE_AIR -> when {
                // The reverse of heat: below lo it stops, from mid up it runs, and in between it
                // keeps its state.
                value < band.lo -> false
                value >= band.mid -> true
                else -> null
            }
            else -> null
        }
    }

    /**
     * State carries over between calls through the maps, and every pacing check compares now with
     * stored times, so calls are expected to come in time order.
     */
    fun decide(
        c: Climate,
        minuteOfDay: Int,
        tempC: Double?,
        humidity: Double?,
        now: Long = System.currentTimeMillis(),
        around: Around = Around(),
    ): List<Action> {
        // A disabled climate yields nothing and changes no state, not even lastHeard.
        if (!c.enabled) return emptyList()
        // at night the day band stands in when no night band is set.
        val tempBand = (if (c.isDay(minuteOfDay)) c.dayTempC else c.nightTempC ?: c.dayTempC)?.atLeast(MIN_TEMP_WIDTH_C)
        val out = mutableListOf<Action>()

        // Expired hand holds go first, so every check below sees only live ones.
        manualUntil.entries.removeIf { it.value <= now }
        val humBand = c.humidityAt(minuteOfDay)

        // Humidifiers the schedule has on are misted by humidity below rather
        // than switched by the band.
        val misters = c.rules.filter { it.role == ROLE_HUMIDIFY && key(it) in around.scheduledOn }.map(::key).toSet()
        // A resting mark is dropped once its humidifier is no longer scheduled on, so it starts
        // out misting when scheduled again.
        resting.retainAll(misters)

        // An appliance seen in another state than the one we sent was switched
        // by hand, so hold it as such.
        for (r in c.rules) {
            val real = around.states[key(r)] ?: continue
            val meant = wanted[key(r)] ?: continue
            if (real == meant || key(r) in misters) continue
            // the device may lag behind a command: only believe it well after sending.
            if (now - (lastSent[key(r)] ?: 0) <= 90_000L) continue
            if ((manualUntil[key(r)] ?: 0) > now) continue
            manual(r.deviceId, r.dpId, now)
        }

        // The misting humidifiers rest above the band and carry on once the
        // humidity falls below three quarters of the way up it.
        for (k in misters) {
            // Misters are paced by minFlipMs and skip both hand holds and a missing humidity band.
            if ((manualUntil[k] ?: 0) > now || humBand == null) continue
            if (now - (lastFlip[k] ?: 0) < minFlipMs) continue
            val (d, dp) = k.substringBefore('/').toLong() to k.substringAfter('/')
            // With a band of 60–80, resume is (60 + 240) / 4 = 75, so misting rests at 81 and
            // carries on at 74.
            val resume = (humBand.lo + 3 * humBand.hi) / 4
            if (k !in resting && humidity != null && humidity > humBand.hi) {
                resting.add(k); lastFlip[k] = now; lastSent[k] = now
                wanted[k] = false
                out.add(Action(d, dp, false, "${"%.0f".format(humidity)}%, damp enough: the misting rests"))
            } else if (k in resting && humidity != null && humidity < resume) {
                resting.remove(k); lastFlip[k] = now; lastSent[k] = now
                wanted[k] = true
                out.add(Action(d, dp, true, "${"%.0f".format(humidity)}%, slipping: the misting carries on"))
            }
        }

        // the safety guards
        out += coldGuard(c, tempBand, tempC, now, around)
        out += heatCut(c, tempBand, tempC, now, around)

        // Only a real value moves lastHeard, the moment sensorLost counts fallbackAfterMs from.
        // Clearing onTheClock ends clock mode, so the next loss starts with a release again.
        if (tempC != null || humidity != null) { lastHeard = now; onTheClock.clear() }
        // The fans are held off while a humidifier runs and for settleMs after.
        val fogging = c.rules.filter { it.role == ROLE_HUMIDIFY }.any {
            // A mister is fogging unless it is resting. Any other humidifier is fogging when the
            // band's answer is true, or, if the band has no answer, when it was last wanted on.
            if (key(it) in misters) key(it) !in resting else (want(it.role, humidity, c.humidityAt(minuteOfDay)) ?: wanted[key(it)] == true)
        }
        if (fogging) lastFog = now
        // For example, if the fogger stops at 10:00 and settleMs is 15 minutes, the fans stay held
        // off until 10:15.
        val settling = fogging || (lastFog != 0L && now - lastFog < settleMs)
        val turn = c.rules.filter { it.role == ROLE_DRY || it.role == ROLE_COOL || it.role == ROLE_AIR }
        if (settling) for (r in turn) {
            // A fan switched by hand keeps its hold here too.
            if ((manualUntil[key(r)] ?: 0) > now) continue
            // Fans already held off are resent only every repeatMs, and lastFlip moves only when
            // this actually turns one off.
            if (wanted[key(r)] == false && now - (lastSent[key(r)] ?: 0) < repeatMs) continue
            if (wanted[key(r)] != false) lastFlip[key(r)] = now
            wanted[key(r)] = false; lastSent[key(r)] = now
            out.add(Action(r.deviceId, r.dpId, false, if (fogging) "the fogger is running" else "letting the fog settle"))
        }

        for (r in c.rules) {
            if (settling && r in turn) continue
            if (key(r) in misters) continue // decided on its own, above
            if ((manualUntil[key(r)] ?: 0) > now) continue
            // the cut already decided, outranking everything else here
            if (overheated && r.role == ROLE_HEAT) continue
            val useTemp = r.role == ROLE_HEAT || r.role == ROLE_COOL || r.role == ROLE_AIR
            val value = if (useTemp) tempC else humidity
            val band = if (useTemp) tempBand else c.humidityAt(minuteOfDay)
            // At night the air runs above hi, keeps its state between mid and hi, and is off at or
            // below mid or without a reading. An undecided answer falls back to the last belief,
            // and a rule with no belief at all sends nothing.
            val w = when {
                // at night the air only runs above the band, and is off
                // without a reading.
                r.role == ROLE_AIR && !c.isDay(minuteOfDay) -> when {
                    value != null && band != null && value > band.hi -> true
                    value != null && band != null && !(value <= band.mid) -> null
                    else -> false
                }
                else -> want(r.role, value, band)
            } ?: wanted[key(r)] ?: continue
            val changed = wanted[key(r)] != w
            // For example, a heater flipped on at 10:00 cannot be flipped off before 10:02, and if
            // it stays on it is resent at 10:10.
            if (changed && now - (lastFlip[key(r)] ?: 0) < minFlipMs) continue
            if (!changed && now - (lastSent[key(r)] ?: 0) < repeatMs) continue
            if (changed) lastFlip[key(r)] = now
            wanted[key(r)] = w; lastSent[key(r)] = now
            val unit = if (useTemp) "°C" else "%"
            // A missing value or band shows as 0.0 in the reason.
            out.add(Action(r.deviceId, r.dpId, w, "${"%.1f".format(value ?: 0.0)}$unit, holding ${"%.1f".format(band?.lo ?: 0.0)}–${"%.1f".format(band?.hi ?: 0.0)}$unit"))
        }
        // A humidifier that has run ten minutes without raising the humidity
        // by two points marks the fogger as dry. The run is measured per
        // humidifier from the first reading after it came on.
        var dry = false
        for (r in c.rules.filter { it.role == ROLE_HUMIDIFY }) {
            val k = key(r)
            val on = if (k in misters) k !in resting else wanted[k] == true
            if (!on) { fogSince.remove(k); continue }
            // The run starts at the first decide that sees the humidifier on; if humidity was null
            // then, atOn stays null for the whole run and this humidifier cannot mark the fogger
            // dry.
            val (since, atOn) = fogSince.getOrPut(k) { now to humidity }
            // For example, on at 10:00 at 70% and at 10:10 at 71%: the rise of 1 is under 2 and 71
            // is below 90, so the fogger is dry.
            if (now - since >= 10 * 60_000 && humidity != null && atOn != null && humidity - atOn < 2.0 && humidity < 90) dry = true
        }
        // True if any humidifier met the test on this call.
        foggerDry = dry

        return out
    }

    /**
     * The lamps forced on when it is more than [emergencyDropC] below the band
     * although every heater has been on for [emergencyAfterMs]. Repeated every
     * [repeatMs] until the band is reached again.
     */
    private fun coldGuard(climate: Climate, band: Range?, temp: Double?, now: Long, around: Around): List<Action> {
        val heaters = climate.rules.filter { it.role == ROLE_HEAT }
        // With no temperature, no band or no heaters, the forced lamps are handed back to their
        // schedule and emergency ends.
        if (temp == null || band == null || heaters.isEmpty()) {
            // without a reading, hand the lamps back to their schedule.
            return if (lampsOn.isEmpty()) mutableListOf() else {
                val out = mutableListOf<Action>()
                for (k in lampsOn.keys.toList()) {
                    val (d, dp) = k.substringBefore('/').toLong() to k.substringAfter('/')
                    out.add(Action(d, dp, k in around.scheduledOn, "no temperature to go by"))
                }
                lampsOn.clear(); out
            }
        }
        if (lampsOn.isNotEmpty()) {
            // The lamps are released as soon as the temperature reaches lo, not lo minus
            // emergencyDropC.
            if (temp >= band.lo) return coldGuardLetGo(mutableListOf(), around, "warm enough again")
            val out = mutableListOf<Action>()
            // The keys are copied because the loop writes to lampsOn.
            for (k in lampsOn.keys.toList()) {
                if (now - (lampsOn[k] ?: 0) < repeatMs) continue
                lampsOn[k] = now
                out.add(Action(k.substringBefore('/').toLong(), k.substringAfter('/'), true, "EMERGENCY: still too cold with the heater on"))
            }
            return out
        }
        // Only when every heater has been held on for emergencyAfterMs.
        val losing = heaters.all { wanted[key(it)] == true && now - (lastFlip[key(it)] ?: now) >= emergencyAfterMs }
        if (!(temp < band.lo - emergencyDropC && losing)) return emptyList()
        val out = mutableListOf<Action>()
        // The lamps come as (deviceId, dpId) pairs; with none, nothing is forced and emergency
        // stays false.
        for (k in around.lamps) {
            val (d, dp) = k
            lampsOn["$d/$dp"] = now
            out.add(Action(d, dp, true, "EMERGENCY: ${"%.1f".format(temp)}°C with the heater on and still falling"))
        }
        return out
    }

    /**
     * The lamps and heaters forced off the moment the air is more than
     * [cutoffOverC] above the band. Repeated every [repeatMs] until the air
     * is back within the band.
     */
    private fun heatCut(climate: Climate, band: Range?, temp: Double?, now: Long, around: Around): List<Action> {
        // Without a reading the cut is released and everything it holds goes back to the schedule.
        if (temp == null || band == null) {
            if (lampsCut.isEmpty()) return emptyList()
            val out = mutableListOf<Action>()
            heatCutBack(out, around, "no temperature to go by")
            return out
        }
        val out = mutableListOf<Action>()
        if (lampsCut.isNotEmpty()) {
            // The hold is released once the air is back at or below hi, not hi plus cutoffOverC.
            if (temp <= band.hi) return heatCutBack(out, around, "cool enough again")
            // The entries are copied because the loop updates lampsCut.
            for ((k, last) in lampsCut.toMap()) {
                if (now - last < repeatMs) continue
                lampsCut[k] = now
                out.add(Action(k.substringBefore('/').toLong(), k.substringAfter('/'), false, "FAR TOO HOT: kept off until the tank cools"))
            }
            return out
        }
        // For example, with hi 28 and cutoffOverC 3, a reading of 31.0 does nothing and 31.1 cuts.
        if (!(temp > band.hi + cutoffOverC)) return out
        // the lamps first, then the heaters.
        for (k in around.lamps) {
            val (d, dp) = k
            lampsCut["$d/$dp"] = now
            out.add(Action(d, dp, false, "FAR TOO HOT: ${"%.1f".format(temp)}°C"))
        }
        for (r in climate.rules.filter { it.role == ROLE_HEAT }) {
            // The heaters are marked off and sent while lastFlip stays unchanged; the main loop
            // then skips them while overheated.
            wanted[key(r)] = false; lastSent[key(r)] = now
            out.add(Action(r.deviceId, r.dpId, false, "FAR TOO HOT: ${"%.1f".format(temp)}°C"))
        }
        // without lamps, the heaters themselves are held cut.
        if (around.lamps.isEmpty())
            // Without lamps the heater keys themselves are held in lampsCut, which keeps
            // overheated true and repeats their off command every repeatMs.
            for (r in climate.rules.filter { it.role == ROLE_HEAT }) lampsCut[key(r)] = now
        return out
    }

    /**
     * Each held key goes back to its schedule (on only if scheduledOn holds it), and clearing
     * lampsCut ends overheated, so the main loop decides the heaters again on the next call.
     */
    private fun heatCutBack(out: MutableList<Action>, around: Around, why: String): List<Action> {
        for (k in lampsCut.keys.toList()) {
            val (d, dp) = k.substringBefore('/').toLong() to k.substringAfter('/')
            val on = k in around.scheduledOn
            out.add(Action(d, dp, on, why))
        }
        lampsCut.clear()
        return out
    }

    /**
     * This mirrors heatCutBack for the cold guard: clearing lampsOn ends emergency, and the
     * heaters keep whatever the main loop last decided.
     */
    private fun coldGuardLetGo(out: MutableList<Action>, around: Around, why: String): List<Action> {
        for (k in lampsOn.keys.toList()) {
            val (d, dp) = k.substringBefore('/').toLong() to k.substringAfter('/')
            // give them back to whatever was running them, rather than
            // deciding for them now.
            val on = k in around.scheduledOn
            out.add(Action(d, dp, on, why))
        }
        lampsOn.clear()
        return out
    }
}
