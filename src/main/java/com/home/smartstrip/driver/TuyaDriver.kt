/*
 * Presents a Tuya strip as a StripDriver over TuyaClient: its boolean data points are the outlets.
 * With backupTimer on, a TuyaBackupTimer keeps the strip's own countdowns in step and brackets
 * every switch.
 */
package com.home.smartstrip.driver

import com.home.smartstrip.protocol.ProtocolVersion
import com.home.smartstrip.protocol.TuyaClient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

class TuyaDriver(
    private val host: String,
    devId: String,
    localKey: String,
    version: String = "3.4",
    backupTimer: Boolean = false,
) : StripDriver {
    private val client = TuyaClient(host, devId, localKey, ProtocolVersion.fromText(version))

    private val port = object : DpPort {
        override suspend fun status(): Map<String, JsonElement> = client.status()
        override suspend fun set(dps: Map<String, JsonElement>) = client.setDps(dps)
    }

    private val timer: TuyaBackupTimer? = if (backupTimer) TuyaBackupTimer(port) else null
    override val backup: BackupTimer? get() = timer

    override suspend fun outlets(): List<Outlet> = io("Tuya strip at $host") { client.status() }
        .mapNotNull { (dp, v) -> (v as? JsonPrimitive)?.booleanOrNull?.let { Outlet(dp, it) } }

    override suspend fun setOutlet(id: String, on: Boolean) = io("Tuya strip at $host") {
        timer?.before(id)
        client.setDp(id, on)
        timer?.after(id, on)
        Unit
    }

    override suspend fun close() = client.close()
}
