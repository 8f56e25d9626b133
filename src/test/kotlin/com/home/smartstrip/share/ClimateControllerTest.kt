/*
 * Drives ClimateController.decide and sensorLost through timed sequences and checks the outlet
 * moves each call returns. Every test keeps one controller across its calls, because the
 * controller remembers when each outlet last flipped, hand holds, and its emergency and overheated
 * flags, so later calls depend on the earlier ones. Times are t0 plus whole minutes. The minute of
 * day is 600, which lies inside the 420 to 1140 day window, unless a night case is wanted. Around
 * supplies lamps, scheduled-on outlets and reported states.
 */
package com.home.smartstrip.share

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The branches of ClimateController.decide and sensorLost that climate control rests on. */
class ClimateControllerTest {
    /**
     * A fixed epoch in milliseconds; every call time is an offset from it.
     */
    private val t0 = 1_000_000_000L
    /**
     * One minute in milliseconds, so t0 + 3 * min is three minutes on.
     */
    private val min = 60_000L
    /**
     * The day band: below 24.0 the heater is wanted, above 26.0 the cooler.
     */
    private val band = Range(24.0, 26.0)
    /**
     * Builds an enabled climate with a 07:00 to 19:00 day given as minutes of day, the band above
     * and a 60 to 80 humidity band; the rules are passed through as given, device id first.
     */
    private fun climate(vararg rules: ClimateRule) = Climate(enabled = true, dayStart = 7 * 60, dayEnd = 19 * 60,
        dayTempC = band, humidity = Range(60.0, 80.0), rules = rules.toList())
    /**
     * Reduces actions to (outlet, on) pairs, so the order and direction of moves can be compared
     * without their reasons.
     */
    private fun List<ClimateController.Action>.moves() = map { it.dpId to it.on }

    /**
     * 23.0 starts the heater and parks the cooler. 25.5 is inside the band, yet it turns the
     * heater off once the pace allows. 24.5 then changes nothing, 23.9 brings the heater back, and
     * 26.5 swaps the heater for the cooler.
     */
    @Test
    fun heatAndCoolFollowTheBandWithHysteresisAndTheFlipPace() {
        val cc = ClimateController()
        val c = climate(ClimateRule(1, "heat", ROLE_HEAT), ClimateRule(1, "cool", "cool"))
        assertEquals(listOf("heat" to true, "cool" to false), cc.decide(c, 600, 23.0, null, t0).moves())
        assertEquals(emptyList(), cc.decide(c, 600, 25.5, null, t0 + min).moves(), "a flip within two minutes waits")
        assertEquals(listOf("heat" to false), cc.decide(c, 600, 25.5, null, t0 + 3 * min).moves())
        assertEquals(emptyList(), cc.decide(c, 600, 24.5, null, t0 + 4 * min).moves(), "inside the band nothing changes")
        assertEquals(listOf("heat" to true), cc.decide(c, 600, 23.9, null, t0 + 6 * min).moves())
        assertEquals(listOf("heat" to false, "cool" to true), cc.decide(c, 600, 26.5, null, t0 + 9 * min).moves())
    }

    /**
     * With a lamp around, 21.5 triggers the guard, but only after the heater switched on at t0 has
     * run twenty minutes. The guard then lights the lamp and repeats the heater's on, and at 24.0
     * it hands the lamp back off and clears emergency.
     */
    @Test
    fun theColdGuardForcesTheLampsOnAndHandsThemBack() {
        val cc = ClimateController()
        val c = climate(ClimateRule(1, "heat", ROLE_HEAT))
        val around = Around(lamps = listOf(2L to "lamp"))
        cc.decide(c, 600, 23.0, null, t0, around)
        assertEquals(emptyList(), cc.decide(c, 600, 21.5, null, t0 + 9 * min, around).moves(), "the heater has not had its twenty minutes")
        assertEquals(listOf("lamp" to true, "heat" to true), cc.decide(c, 600, 21.5, null, t0 + 20 * min, around).moves())
        assertTrue(cc.emergency)
        assertEquals(listOf("lamp" to false), cc.decide(c, 600, 24.0, null, t0 + 21 * min, around).moves())
        assertFalse(cc.emergency)
    }

    /**
     * The lamp is scheduled on, so after the cut at 29.1 it stays off through 27.0 and is restored
     * at 25.9, back under the top of the band. A controller given no Around still cuts the heater
     * at 30.0, and eleven minutes later it issues the cut again.
     */
    @Test
    fun theHeatCutForcesLampsAndHeatersOffUntilTheAirIsBackInTheBand() {
        val cc = ClimateController()
        val c = climate(ClimateRule(1, "heat", ROLE_HEAT))
        val around = Around(lamps = listOf(2L to "lamp"), scheduledOn = setOf("2/lamp"))
        cc.decide(c, 600, 23.0, null, t0, around)
        assertEquals(listOf("lamp" to false, "heat" to false), cc.decide(c, 600, 29.1, null, t0 + min, around).moves())
        assertTrue(cc.overheated)
        assertEquals(emptyList(), cc.decide(c, 600, 27.0, null, t0 + 2 * min, around).moves())
        assertEquals(listOf("lamp" to true), cc.decide(c, 600, 25.9, null, t0 + 3 * min, around).moves())
        assertFalse(cc.overheated)

        val bare = ClimateController()
        assertEquals(listOf("heat" to false), bare.decide(c, 600, 30.0, null, t0).moves())
        assertEquals(listOf("heat" to false), bare.decide(c, 600, 30.0, null, t0 + 11 * min).moves(), "without lamps the heater is held cut")
        assertTrue(bare.overheated)
    }

    /**
     * The humidity band is 60 to 80, so three quarters of the way up is 60 + 0.75 * 20 = 75. The
     * scheduled mister rests at 81, stays off at 76, and resumes at 74 once the pace allows.
     */
    @Test
    fun aScheduledMisterRestsAboveTheBandAndCarriesOnBelowThreeQuarters() {
        val cc = ClimateController()
        val c = climate(ClimateRule(1, "mist", "humidify"))
        val around = Around(scheduledOn = setOf("1/mist"))
        assertEquals(listOf("mist" to false), cc.decide(c, 600, null, 81.0, t0, around).moves())
        assertEquals(emptyList(), cc.decide(c, 600, null, 74.0, t0 + min, around).moves(), "paced")
        assertEquals(emptyList(), cc.decide(c, 600, null, 76.0, t0 + 3 * min, around).moves(), "75 is where it carries on")
        assertEquals(listOf("mist" to true), cc.decide(c, 600, null, 74.0, t0 + 4 * min, around).moves())
    }

    /**
     * Fogging at 50 comes with a fan-off move that carries the fogger's reason. The fogger stops
     * at 72, the fan stays held at 85 during the settle window, and at sixteen minutes the fan
     * runs. A second controller sees a fan reported on by hand and leaves it alone.
     */
    @Test
    fun theFansAreHeldOffWhileTheFoggerRunsAndTheFogSettles() {
        val cc = ClimateController()
        val c = climate(ClimateRule(1, "fog", "humidify"), ClimateRule(1, "fan", "dry"))
        val first = cc.decide(c, 600, null, 50.0, t0)
        assertEquals(listOf("fan" to false, "fog" to true), first.moves())
        assertEquals("the fogger is running", first[0].why)
        assertEquals(listOf("fog" to false), cc.decide(c, 600, null, 72.0, t0 + 5 * min).moves())
        val settling = cc.decide(c, 600, null, 85.0, t0 + 10 * min)
        assertEquals(listOf("fan" to false), settling.moves())
        assertEquals("letting the fog settle", settling[0].why)
        assertEquals(listOf("fog" to false, "fan" to true), cc.decide(c, 600, null, 85.0, t0 + 16 * min).moves())
        val held = ClimateController()
        held.decide(c, 600, null, 50.0, t0)
        val byHand = Around(states = mapOf("1/fan" to true))
        assertEquals(emptyList(), held.decide(c, 600, null, 50.0, t0 + 2 * min, byHand).moves(), "a fan switched on by hand keeps its hold")
    }

    /**
     * The heater is reported off from one minute on. It stays untouched through twenty-one
     * minutes, and at twenty-two minutes the controller switches it back on.
     */
    @Test
    fun aHandSwitchIsLeftAloneUntilItsHoldRunsOut() {
        val cc = ClimateController()
        val c = climate(ClimateRule(1, "heat", ROLE_HEAT))
        cc.decide(c, 600, 23.0, null, t0)
        val switchedOff = Around(states = mapOf("1/heat" to false))
        assertEquals(emptyList(), cc.decide(c, 600, 23.0, null, t0 + min, switchedOff).moves(), "a device may lag 90 s")
        assertEquals(emptyList(), cc.decide(c, 600, 23.0, null, t0 + 2 * min, switchedOff).moves())
        assertEquals(emptyList(), cc.decide(c, 600, 23.0, null, t0 + 21 * min, switchedOff).moves())
        assertEquals(listOf("heat" to true), cc.decide(c, 600, 23.0, null, t0 + 22 * min, switchedOff).moves())
    }

    /**
     * Losing the sensor first switches the heater off. Ten minutes later, by day, it is switched
     * on, and the next call a minute after that issues nothing. At minute of day 1200, past dayEnd
     * 1140, it is switched off. sensorLost never moves the air fan here.
     */
    @Test
    fun aLostSensorReleasesFirstAndThenPutsTheHeatersOnTheClock() {
        val cc = ClimateController()
        val c = climate(ClimateRule(1, "heat", ROLE_HEAT), ClimateRule(1, "fan", "air"))
        assertEquals(listOf("heat" to true, "fan" to false), cc.decide(c, 600, 23.0, null, t0).moves())
        assertEquals(listOf("heat" to false), cc.sensorLost(c, Around(), 600, t0 + 5 * min).moves())
        assertEquals(listOf("heat" to true), cc.sensorLost(c, Around(), 600, t0 + 15 * min).moves(), "by day")
        assertEquals(emptyList(), cc.sensorLost(c, Around(), 610, t0 + 16 * min).moves())
        assertEquals(listOf("heat" to false), cc.sensorLost(c, Around(), 20 * 60, t0 + 17 * min).moves(), "by night")
    }
}
