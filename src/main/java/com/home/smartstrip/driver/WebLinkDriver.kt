/*
 * Lists one outlet per parsed line and switches it by fetching its on or off address. Each
 * outlet's id is its position in the list, and setOutlet looks the line up by that same index. Ids
 * therefore stay valid only while the configuration keeps the same lines in the same order.
 */
package com.home.smartstrip.driver

/**
 * Drives anything with a web address. Each outlet is one line of text: a
 * name, the address that turns it on and the address that turns it off. An
 * optional address that says whether it is on lets the switch show the real
 * state; without one the switch remembers what was asked.
 *
 *     Lamp | http://…/ledctrl?cmd=on | http://…/ledctrl?cmd=off | http://…/status
 */
class WebLinkDriver(config: String, private val user: String, private val pass: String) : StripDriver {

    private val links = WebLinks.parse(config)
    private val remembered = HashMap<String, Boolean>()

    /**
     * Built again on every read, and a blank user name sends no Authorization header.
     */
    private val headers get() =
        if (user.isNotBlank()) mapOf("Authorization" to Http.basicAuth(user, pass)) else emptyMap()

    override suspend fun outlets(): List<Outlet> = io("The web address") {
        if (links.isEmpty()) throw DriverException("No outlets are set up. Each line needs a name, an on address and an off address, separated by |")
        links.mapIndexed { i, link ->
            val id = i.toString()
            // With no status address, the state is the last one switched through this object, and
            // an outlet never switched reads as off.
            val on = link.status?.let { WebLinks.saysOn(Http.get(it, headers), link.onText) } ?: remembered[id] == true
            Outlet(id, on, link.name)
        }
    }

    override suspend fun setOutlet(id: String, on: Boolean) = io("The web address") {
        val link = links.getOrNull(id.toIntOrNull() ?: -1) ?: throw DriverException("That outlet is no longer set up")
        Http.get(if (on) link.on else link.off, headers, 8000)
        remembered[id] = on
    }
}
