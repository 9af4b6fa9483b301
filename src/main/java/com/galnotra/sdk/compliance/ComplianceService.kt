package com.galnotra.sdk.compliance

import com.galnotra.sdk.compliance.abuse.HeartBeatCallback

/**
 * Play-time compliance: the heart beat a logged-in player's game sends, and its answers.
 */
interface ComplianceService {
    fun setHeartBeatCallback(callback: HeartBeatCallback)

    fun triggerHeartBeat()

    fun cancelHeartBeat()
}
