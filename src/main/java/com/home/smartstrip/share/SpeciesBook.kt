/*
 * Loads the bundled species list lazily on first use, sorted by common name. Lookup by id and
 * substring search both read from that one cached list.
 */
package com.home.smartstrip.share

import kotlinx.serialization.builtins.ListSerializer

/**
 * The bundled species dictionary, read from /species.json.
 */
object SpeciesBook {

    /** Parse [json], sorted by common name. */
    fun parse(json: String): List<Species> =
        Wire.json.decodeFromString(ListSerializer(Species.serializer()), json)
            .sortedBy { it.common.lowercase() }

    val all: List<Species> by lazy {
        // A missing or unreadable resource yields an empty list.
        runCatching {
            val json = SpeciesBook::class.java.getResourceAsStream("/species.json")!!
                .use { it.readBytes() }.decodeToString()
            parse(json)
        }.getOrDefault(emptyList())
    }

    /**
     * Scans the list in order, so if ids repeat, the first match in common-name order wins.
     */
    fun byId(id: String): Species? = all.firstOrNull { it.id == id }

    /** Search by either common or scientific name; common names beginning with the query first. */
    fun search(text: String, limit: Int = 8): List<Species> {
        val q = text.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        // sortedBy is stable and puts false before true, so names starting with the query come
        // first and each group keeps its common-name order; for the query ro, Robin comes before
        // Heron.
        return all
            .filter { it.common.lowercase().contains(q) || it.latin.lowercase().contains(q) }
            .sortedBy { !it.common.lowercase().startsWith(q) }
            .take(limit)
    }
}
