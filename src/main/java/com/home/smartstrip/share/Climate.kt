/*
 * Shared climate vocabulary: outlet role names, Fahrenheit and Celsius conversions, and the
 * narrowest temperature range allowed.
 *
 * Holds climate settings as a serializable value and converts them to and from JSON text through
 * the shared Wire.json instance. Day and night are decided from minutes since midnight, including
 * day windows that wrap past midnight, and the effective humidity range is chosen from that.
 * Decoding does not throw: any input it cannot parse yields a default Climate.
 */
package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/** Names of the climate roles an outlet can take. */
const val ROLE_HEAT = "heat"
const val ROLE_COOL = "cool"
const val ROLE_HUMIDIFY = "humidify"
const val ROLE_DRY = "dry"
const val ROLE_AIR = "air"

/** Fahrenheit to Celsius. */
fun fToC(f: Double): Double = (f - 32) * 5 / 9

/**
 * Inverse of fToC; for example, 20 °C gives 20 * 9 / 5 + 32 = 68 °F.
 */
fun cToF(c: Double): Double = c * 9 / 5 + 32

/** The smallest width, in degrees Celsius, a temperature range may span. */
const val MIN_TEMP_WIDTH_C = 2.0

/**
 * Настройки климата.
 *
 * Все температуры/влажность — [Range]; любое поле может быть null = «диапазон
 * не задан». Времена указываются в минутах-с-полуночи [0..1439]; день идёт от
 * [dayStart] до [dayEnd], всё остальное время — ночь. Ночная влажность без значения
 * наследует дневную.
 */
@Serializable
data class Climate(
    /** Виды, для которых это правило. */
    val species: List<String> = emptyList(),
    /** Управляющий переключатель: выключен = контроль климата отключён. */
    val enabled: Boolean = false,
    val dayStart: Int = 7 * 60,          // 07:00
    val dayEnd: Int = 19 * 60,           // 19:00
    val dayTempC: Range? = null,
    val nightTempC: Range? = null,
    val humidity: Range? = null,         // базовая влажность, %
    val rules: List<ClimateRule> = emptyList(),          // правила «если X то Y»
    /** Override влажности применяется только ночью; null = использовать [humidity]. */
    val nightHumidity: Range? = null,
    val autoSchedules: List<Long> = emptyList(),
    /** Версия применённого плана. */
    val planVersion: Int = 0,
    /**
     * Автополив: число дней [rainDays]; полив в [rainStart], [rainMinutes] на цикл, на [rainDevice].
     */
    val rainDays: Int = 0,
    /** Время начала полива, в минутах с полуночи. */
    val rainStart: Int = 15 * 60,
    /** Длительность одного полива, минут. */
    val rainMinutes: Int = 20,
    /** Устройство-помпа. */
    val rainDevice: Long = 0L,
    /** DP переключателя на [rainDevice]. */
    val rainDp: String = "",
    /** Порог в % для остановки полива. */
    val rainStopAt: Int = 85,
) {
    /** День ли идёт в момент [minuteOfDay]? */
    fun isDay(minuteOfDay: Int): Boolean =
        if (dayStart <= dayEnd) minuteOfDay in dayStart until dayEnd
        else minuteOfDay >= dayStart || minuteOfDay < dayEnd   // пересекает полночь

    /** Эффективная влажность для [minuteOfDay]. Ночной override действует только ночью. */
    fun humidityAt(minuteOfDay: Int): Range? {
        // With the defaults (420 to 1140), minute 1200 is night. With dayStart 1320 and dayEnd
        // 360, minute 60 is day through the wrap branch. Equal start and end give an empty day, so
        // every minute counts as night.
        val day = isDay(minuteOfDay)
        // At night a null nightHumidity falls back to humidity. If both are null the result is
        // null, meaning no range is set.
        return if (day) humidity else (nightHumidity ?: humidity)
    }

    /**
     * Uses the same Wire.json instance as decode, so text written here reads back with the same
     * settings.
     */
    fun encode() = Wire.json.encodeToString(serializer(), this)
    companion object {
        fun decode(text: String?): Climate {
            // Null, blank or literal "{}" input returns defaults without parsing.
            if (text.isNullOrBlank() || text == "{}") return Climate()
            // Повреждённые данные: возвращаем значение по умолчанию вместо аварийного завершения работы.
            return runCatching { Wire.json.decodeFromString(serializer(), text) }
                .getOrDefault(Climate())
        }
    }
}
