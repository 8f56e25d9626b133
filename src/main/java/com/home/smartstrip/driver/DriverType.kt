/*
 * Describes each supported kind of device as one enum entry. Each entry holds a stable id, the
 * labels and setup fields (ParamField) a form needs, a note for the user, and three flags that
 * default to false. The entries are built in a fixed order: id, label, hostLabel, fields and note
 * are passed by position, and the flags by name. In the entries shown, TUYA alone is proven.
 * TANK_SERVER, KASA, SHELLY, TASMOTA and KASA_CLOUD keep their own schedules. KASA_CLOUD,
 * SWITCHBOT, GOVEE, SHELLY_CLOUD and SMARTTHINGS are reached through a cloud. fromId turns a
 * stored id back into an entry.
 */
package com.home.smartstrip.driver

/** Every kind of strip the app can speak to, with the fields each one needs. */
enum class DriverType(
    val id: String,
    val label: String,
    val hostLabel: String,
    val fields: List<ParamField>,
    val note: String,
    /** Confirmed to work on a real strip. */
    val proven: Boolean = false,
    /** The device keeps its own schedule. */
    val keepsSchedule: Boolean = false,
    /** The device is reached through its maker's cloud. */
    val cloud: Boolean = false,
) {
    /**
     * TUYA is the only entry with proven set, and fromId returns it for any id it does not know.
     * Its version defaults to "3.4". backupTimer is both optional and a toggle, so it is an on/off
     * choice the user can leave unset.
     */
    TUYA("tuya", "Tuya / Smart Life (local)", "IP address", listOf(
        ParamField("devId", "Device ID"),
        ParamField("localKey", "Local key", secret = true),
        ParamField("version", "Protocol version (3.1 / 3.3 / 3.4 / 3.5)", default = "3.4"),
        ParamField("backupTimer",
            "Backup timer on the strip",
            optional = true,
            toggle = true,
            note = "Sets the strip's own countdown ahead of each scheduled change, so the " +
                "next change still happens (about a minute and a half late) when no phone, " +
                "hub or computer is home. It covers one change per outlet until someone is " +
                "home again. Not yet confirmed on a real strip: watch it through a day " +
                "before relying on it."),
    ),
        "Most no-name Wi-Fi strips. Needs the device's local key. " +
            "If the IP changes the app finds the strip again by its ID.",
        proven = true),

    /**
     * TANKSIDE_PI has the same label and host label as TANK_SERVER, so only the id ("tankpi"
     * against "tankweb") tells them apart. isPi covers both. Its relays field is multiline, one
     * relay per line in the form Name | pin | low or high, for example "Heater | 17".
     */
    TANKSIDE_PI("tankpi", "Raspberry Pi", "Address of the Pi", listOf(
        ParamField("key", "Key",
            secret = true,
            note = "A new Tankside Pi gives its key to the first phone that connects to it. " +
                "Tap Connect to the Pi and it is filled in for you."),
        ParamField("relays", "Relays wired to the Pi, one per line:  Name | GPIO pin | low or high",
            optional = true, multiline = true,
            note = "Only if a relay board is wired to the Pi. Example:  Heater | 17   " +
                "Most relay boards switch on when the pin goes low, which is what is " +
                "assumed; add  | high  for boards that work the other way. " +
                "Leave empty if the Pi is only there for its sensors or camera."),
    ),
        "A Raspberry Pi Zero, 3, 4 or 5 running our free Tankside Pi SD-card image. " +
            "Sensors wired to it (a waterproof probe, air sensors) are added from the " +
            "Sensors page, its camera from the Camera page, and relays wired to its " +
            "pins become switches here."),

    /**
     * TANK_SERVER sets keepsSchedule, and its only field, the password, is optional. By its note,
     * leaving the password out gives a read-only view of the switches.
     */
    TANK_SERVER("tankweb", "Raspberry Pi", "Address of the Pi", listOf(
        ParamField("password",
            "Password", secret = true, optional = true,
            note = "The password you use on the tank's own web page. Without it the app shows " +
                "only the switches the page shows to everyone, and cannot switch them."),
    ),
        "A Raspberry Pi that already runs a tank with its own web page. Its switches come " +
            "across with the names they have on the Pi (Fan, uv, led, heater...), its camera " +
            "with them, and it keeps the schedules itself.",
        keepsSchedule = true),

    /**
     * Both KASA credentials are optional. By the note, older firmware needs only the address.
     */
    KASA("kasa", "TP-Link Kasa", "IP address", listOf(
        ParamField("username", "TP-Link account email (newer models only)", optional = true),
        ParamField("password", "TP-Link account password", secret = true, optional = true),
    ),
        "HS300, KP303, KP400, HS103/105, EP10 and similar. Older ones need nothing but " +
            "their address; newer firmware also wants the TP-Link login, used only between " +
            "this phone and the device.",
        keepsSchedule = true),

    /**
     * The SHELLY credentials are both optional, and the entry keeps its own schedule, like KASA
     * and TASMOTA.
     */
    SHELLY("shelly", "Shelly", "IP address", listOf(
        ParamField("username", "Username", optional = true),
        ParamField("password", "Password", secret = true, optional = true),
    ),
        "Gen 1 and Gen 2/3/Plus/Pro relays and plugs. Fill in the password only if you " +
            "set one on the device.",
        keepsSchedule = true),

    /**
     * The TASMOTA username defaults to "admin" even though the field is optional.
     */
    TASMOTA("tasmota", "Tasmota", "IP address", listOf(
        ParamField("username", "Web username", optional = true, default = "admin"),
        ParamField("password", "Web password", secret = true, optional = true),
    ),
        "Any plug or strip flashed with Tasmota firmware.",
        keepsSchedule = true),

    /**
     * HOME_ASSISTANT asks for a full server URL, not a bare IP address. A blank entities field
     * means every switch, as its label says.
     */
    HOME_ASSISTANT("hass", "Home Assistant", "Server URL (http://host:8123)", listOf(
        ParamField("token", "Long-lived access token", secret = true),
        ParamField("entities", "Entity IDs, comma separated (blank = all switches)", optional = true),
    ),
        "Controls anything Home Assistant can switch: Meross, Wemo, Govee, Zigbee, newer Kasa and so on."),

    /**
     * Unlike KASA, TAPO marks both TP-Link credentials as required.
     */
    TAPO("tapo", "TP-Link Tapo / newer Kasa", "IP address", listOf(
        ParamField("username", "TP-Link account email"),
        ParamField("password", "TP-Link account password", secret = true),
    ),
        "Tapo P100, P110, P115, P300 strips and Kasa devices on recent firmware. Uses " +
            "your TP-Link login, but talks straight to the device at home."),

    /**
     * KASA_CLOUD puts the account email in the host slot, because it has no local address. It is
     * the only entry that sets both keepsSchedule and cloud.
     */
    KASA_CLOUD("kasacloud", "TP-Link Kasa (away from home)", "TP-Link account email", listOf(
        ParamField("password", "TP-Link account password", secret = true),
        ParamField("device", "Device name in the Kasa app (blank = the first one)", optional = true),
    ),
        "Reaches a Kasa plug or strip through TP-Link's service, so it works wherever " +
            "your phone has internet.",
        keepsSchedule = true, cloud = true),

    /**
     * WEMO passes an empty field list, so the host address is all it asks for.
     */
    WEMO("wemo", "Belkin Wemo", "IP address", emptyList<ParamField>(),
        "Wemo Mini, Wemo Switch and Wemo Insight smart plugs."),

    /**
     * For ESPHOME, a blank entities field means the switches are found on the device, as its label
     * says.
     */
    ESPHOME("esphome", "ESPHome", "IP address", listOf(
        ParamField("username", "Web username", optional = true),
        ParamField("password", "Web password", secret = true, optional = true),
        ParamField("entities", "Switch IDs, comma separated (blank = find them)", optional = true),
    ),
        "Plugs and boards running ESPHome with its web server switched on."),

    /**
     * SONOFF_DIY asks only for the host address.
     */
    SONOFF_DIY("sonoffdiy", "Sonoff (DIY mode)", "IP address", emptyList<ParamField>(),
        "Sonoff Basic R3, RF R3, Mini and other models put into DIY mode."),

    /**
     * SWITCHBOT has an empty host label because it works only through its cloud service, with two
     * secret values.
     */
    SWITCHBOT("switchbot", "SwitchBot (away from home)", "", listOf(
        ParamField("token", "Token", secret = true),
        ParamField("secret", "Secret key", secret = true),
    ),
        "SwitchBot plugs and Bots. Get the token and secret in the SwitchBot app: " +
            "Profile, Preferences, then tap App Version ten times for Developer Options.",
        cloud = true),

    /**
     * GOVEE also has an empty host label and needs only one secret key.
     */
    GOVEE("govee", "Govee (away from home)", "", listOf(
        ParamField("key", "API key", secret = true),
    ),
        "Govee plugs H5080, H5081 and H5001 (the only ones Govee's key service covers). " +
            "Ask for an API key in the Govee app: Profile, Settings, Apply for API Key.",
        cloud = true),

    /**
     * In SHELLY_CLOUD the host slot takes the cloud server address. The ids field is required and
     * may list several comma-separated device IDs.
     */
    SHELLY_CLOUD("shellycloud", "Shelly (away from home)", "Server address from the Shelly app", listOf(
        ParamField("key", "Authorization cloud key", secret = true),
        ParamField("ids", "Device ID (several, comma separated)"),
    ),
        "Reaches a Shelly through Shelly's service. The server address and key are in " +
            "the Shelly app under User settings, Authorization cloud key.",
        cloud = true),

    /**
     * SMARTTHINGS has an empty host label and needs a single token.
     */
    SMARTTHINGS("smartthings", "Samsung SmartThings", "", listOf(
        ParamField("token", "Personal access token", secret = true),
    ),
        "Every switch on a SmartThings account. Tokens made at account.smartthings.com/tokens " +
            "last a day, so this suits trying it out more than leaving it running.",
        cloud = true),

    /**
     * For HUBITAT both Maker API values are required.
     */
    HUBITAT("hubitat", "Hubitat", "Hub address", listOf(
        ParamField("appId", "Maker API app number"),
        ParamField("token", "Maker API access token", secret = true),
    ),
        "Switches shared through Hubitat's Maker API app."),

    /**
     * The OPENHAB token is optional, so a server without authentication needs only its URL.
     */
    OPENHAB("openhab", "openHAB", "Server URL (http://host:8080)", listOf(
        ParamField("token", "API token", secret = true, optional = true),
    ),
        "Every Switch item on an openHAB server."),

    /**
     * Both DOMOTICZ credentials are optional. This matches DomoticzDriver, which sends an
     * Authorization header only when the user name is not blank.
     */
    DOMOTICZ("domoticz", "Domoticz", "Server URL (http://host:8080)", listOf(
        ParamField("username", "Username", optional = true),
        ParamField("password", "Password", secret = true, optional = true),
    ),
        "Every on/off switch on a Domoticz server."),

    /**
     * WEB_LINKS has an empty host label, because each outlet line carries its own addresses. Its
     * outlets field is required and multiline, with five parts per line; by the note, the last two
     * parts may be left out.
     */
    WEB_LINKS("weblinks", "Anything with a web address", "", listOf(
        ParamField("outlets", "One per line:  Name | on address | off address | status address | text meaning on",
            multiline = true),
        ParamField("username", "Username", optional = true),
        ParamField("password", "Password", secret = true, optional = true),
    ),
        "For devices and services not listed: IFTTT webhooks, Node-RED, a relay board " +
            "with a web page. The last two parts of each line are optional."),

    /**
     * For MQTT the host is a broker host:port. The base topic defaults to "zigbee2mqtt", and the
     * outlets lines are optional and list switches that are not found by themselves.
     */
    MQTT("mqtt", "Zigbee2MQTT and other MQTT devices", "Broker address (host:1883)", listOf(
        ParamField("username", "Broker username", optional = true),
        ParamField("password", "Broker password", secret = true, optional = true),
        ParamField("outlets",
            "Other switches, one per line:  Name | command topic | on payload | off payload | state topic",
            optional = true, multiline = true,
            note = "Only for switches that are not Zigbee2MQTT. The last three parts are " +
                "optional: the payloads are ON and OFF unless you say otherwise. " +
                "A Tasmota plug is  Heater | cmnd/heater/POWER | ON | OFF | stat/heater/POWER"),
        ParamField("base", "Zigbee2MQTT base topic", optional = true, default = "zigbee2mqtt"),
    ),
        "Zigbee plugs and switches paired with Zigbee2MQTT show up by themselves: type " +
            "in only the address of the MQTT broker it uses (often the computer running " +
            "Zigbee2MQTT or Home Assistant). Tasmota, Shelly and ESPHome devices that " +
            "report to the same broker can be added by hand, one line each."),

    /**
     * HUE needs one secret application key. By its note, a non-standard port is typed into the
     * address itself.
     */
    HUE("hue", "Philips Hue bridge / deCONZ (Phoscon)", "Bridge IP address", listOf(
        ParamField("key", "Application key", secret = true,
            note = "The bridge gives a key to an app after its round button is pressed. " +
                "On Phoscon: Settings, Gateway, Advanced, Authenticate app."),
    ),
        "Every lamp and smart plug on a Philips Hue bridge, or on a ConBee / RaspBee " +
            "stick running deCONZ (add :8080 or its port to the address if it is not " +
            "on the usual one). Talks straight to the bridge at home."),

    /**
     * WIZ has no fields beyond the address.
     */
    WIZ("wiz", "WiZ", "IP address", emptyList<ParamField>(),
        "WiZ smart plugs and lamps (also sold as Philips Smart Wi-Fi). Needs nothing " +
            "but the address; in the WiZ app, Settings, Security, leave \"Allow local " +
            "communication\" switched on."),

    /**
     * The REEF_PI username defaults to "reef-pi", while the password is required and has no
     * default.
     */
    REEF_PI("reefpi", "reef-pi", "Address of the reef-pi", listOf(
        ParamField("username", "Username", default = "reef-pi"),
        ParamField("password", "Password", secret = true),
    ),
        "A reef-pi aquarium controller. Everything on its Equipment page becomes an " +
            "outlet here. Use the same username and password as on its web page (both " +
            "are reef-pi until you change them)."),

    /**
     * The APEX username defaults to "admin", and the password is required.
     */
    APEX("apex", "Neptune Apex", "IP address of the Apex", listOf(
        ParamField("username", "Username", default = "admin"),
        ParamField("password", "Password", secret = true),
    ),
        "A Neptune Apex with the built-in dashboard (Apex 2016, EL, Jr and newer), " +
            "reached at home without Apex Fusion. Lists the Energy Bar outlets. " +
            "Switching one here sets it to manual ON or OFF, so the Apex's " +
            "own program for that outlet stops until you set it back to AUTO on the Apex."),

    /**
     * MEROSS needs one secret device key. Its note sends the newest models to HOME_ASSISTANT
     * instead.
     */
    MEROSS("meross", "Meross (local)", "IP address", listOf(
        ParamField("key", "Device key", secret = true,
            note = "Not shown in the Meross app. It belongs to your Meross account; " +
                "tools such as the meross_lan project can read it out."),
    ),
        "Meross plugs and strips, spoken to directly at home. Needs the device key " +
            "from your Meross account. The newest models insist on encryption this " +
            "app does not speak yet; add those through Home Assistant instead."),

    /**
     * The semicolon ends the list of entries and must stay before isPi and the companion, or those
     * members would not compile.
     */
    ;

    /**
     * isPi is true only for the two Raspberry Pi entries.
     */
    val isPi: Boolean get() = this == TANKSIDE_PI || this == TANK_SERVER

    /**
     * fromId searches entries in order for an equal id, and the 26 ids shown are all distinct. Any
     * id that no entry carries, including an empty one or an id that has since been renamed,
     * quietly becomes TUYA instead of raising an error.
     */
    companion object {
        /** Falls back to Tuya when no type has this id. */
        fun fromId(id: String): DriverType =
            entries.firstOrNull { it.id == id } ?: TUYA
    }
}
