/*
 * Turns a device-type id, a host string and a map of per-type settings into one configured
 * StripDriver. The id is resolved to a DriverType, and a single `when` picks the matching
 * constructor, copying the needed map entries into named arguments. No state is kept between
 * calls, so each call builds a new driver.
 */
package com.home.smartstrip.driver

/** Builds the right [StripDriver] for a device type. `p` carries the per-type
 *  fields (devId, localKey, username, password, …). */
object Drivers {
    /**
     * Missing map keys become empty strings through orEmpty, so drivers receive "" rather than
     * null. A key that is present with an empty value is passed on unchanged.
     */
    fun create(type: String, host: String, p: Map<String, String>): StripDriver {
        // The `when` has no else branch, so it compiles only while every DriverType constant has a
        // branch here. Adding a new type therefore needs a branch in this list.
        return when (DriverType.fromId(type)) {
            // The version falls back to "3.4" only when the key is missing, not when it is blank.
            // backupTimer is true only for the exact string "1", so "true" or " 1" give false.
            DriverType.TUYA -> TuyaDriver(
                host = host.trim(), devId = p["devId"].orEmpty(),
                localKey = p["localKey"].orEmpty(), version = p["version"] ?: "3.4",
                backupTimer = p["backupTimer"] == "1",
            )
            DriverType.TASMOTA -> TasmotaDriver(
                host = host.trim(), user = p["username"].orEmpty(),
                pass = p["password"].orEmpty(),
            )
            DriverType.HOME_ASSISTANT -> HomeAssistantDriver(
                host = host.trim(), token = p["token"].orEmpty(),
                entities = p["entities"].orEmpty(),
            )
            DriverType.SHELLY -> ShellyDriver(
                host = host.trim(), user = p["username"].orEmpty(),
                pass = p["password"].orEmpty(),
            )
            DriverType.SONOFF_DIY -> SonoffDiyDriver(host = host.trim())
            // Kasa and Tapo trim the username but leave the password untrimmed.
            DriverType.KASA -> KasaDriver(
                host = host.trim(), user = p["username"].orEmpty().trim(),
                pass = p["password"].orEmpty(),
            )
            DriverType.TAPO -> TapoDriver(
                host = host.trim(), user = p["username"].orEmpty().trim(),
                pass = p["password"].orEmpty(),
            )
            // cloud host is passed as entered, without trimming
            DriverType.KASA_CLOUD -> KasaCloudDriver(
                email = host, password = p["password"].orEmpty(), deviceName = p["device"].orEmpty(),
            )
            DriverType.WEMO -> WemoDriver(host = host.trim())
            DriverType.ESPHOME -> EspHomeDriver(
                host = host.trim(), user = p["username"].orEmpty(),
                pass = p["password"].orEmpty(), entities = p["entities"].orEmpty(),
            )
            // Hue reads its username from the "key" entry.
            DriverType.HUE -> HueDriver(host = host.trim(), key = p["key"].orEmpty())
            DriverType.WIZ -> WizDriver(host = host.trim())
            // SwitchBot, Govee, SmartThings and web links ignore the host argument entirely.
            DriverType.SWITCHBOT -> SwitchBotDriver(token = p["token"].orEmpty(), secret = p["secret"].orEmpty())
            DriverType.GOVEE -> GoveeDriver(key = p["key"].orEmpty())
            DriverType.MEROSS -> MerossDriver(
                host = host.trim(), key = p["key"].orEmpty(),
            )
            DriverType.APEX -> ApexDriver(
                host = host.trim(), user = p["username"].orEmpty(), pass = p["password"].orEmpty(),
            )
            DriverType.REEF_PI -> ReefPiDriver(
                host = host.trim(), user = p["username"].orEmpty(), pass = p["password"].orEmpty(),
            )
            DriverType.SMARTTHINGS -> SmartThingsDriver(token = p["token"].orEmpty())
            // The Shelly cloud token comes from "key", and the device list comes from "ids".
            DriverType.SHELLY_CLOUD -> ShellyCloudDriver(
                server = host.trim(), key = p["key"].orEmpty(), ids = p["ids"].orEmpty(),
            )
            DriverType.HUBITAT -> HubitatDriver(
                host = host.trim(), appId = p["appId"].orEmpty(), token = p["token"].orEmpty(),
            )
            DriverType.OPENHAB -> OpenHabDriver(
                host = host.trim(), token = p["token"].orEmpty(),
            )
            DriverType.DOMOTICZ -> DomoticzDriver(
                host = host.trim(), user = p["username"].orEmpty(), pass = p["password"].orEmpty(),
            )
            // The base topic is trimmed of spaces, then of slashes at either end, and defaults
            // when nothing remains. For example, " /z2m/ " becomes "z2m", while "" or " / " become
            // "zigbee2mqtt".
            DriverType.MQTT -> MqttDriver(
                broker = host.trim(), user = p["username"].orEmpty(), pass = p["password"].orEmpty(),
                base = p["base"].orEmpty().trim().trim('/').ifBlank { "zigbee2mqtt" },
                lines = p["outlets"].orEmpty(),
            )
            DriverType.TANKSIDE_PI -> PiDriver(host = host.trim(), key = p["key"].orEmpty(), relays = p["relays"].orEmpty())
            DriverType.TANK_SERVER -> TankServerDriver(
                host = host.trim(), password = p["password"].orEmpty(),
            )
            DriverType.WEB_LINKS -> WebLinkDriver(
                config = p["outlets"].orEmpty(), user = p["username"].orEmpty(), pass = p["password"].orEmpty(),
            )
        }
    }
}
