package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/** 分享對象內容（欄位全有預設 → 缺欄位的資料仍可解碼）。
 * outside/remoteUntil/outsideKey：遠端控制狀態。 */
@Serializable
data class Content(
    val tanks: List<STank> = emptyList(),
    val devices: List<SDevice> = emptyList(),
    val cameras: List<SCamera> = emptyList(),
    val sensors: List<SSensor> = emptyList(),
    val schedules: List<SSchedule> = emptyList(),
    val memos: Map<String, String> = emptyMap(),   // memoKey -> text
    val removed: List<String> = emptyList(),       // 已移除的鍵
    val outside: Boolean = false,                  // 遠端控制開關
    val remoteUntil: Long = 0L,                    // 遠端控制到期時間
    val outsideKey: String = ""
)
