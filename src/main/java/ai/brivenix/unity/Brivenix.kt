/*
 * Records the game id, user id and install time in shared singletons, then starts event export and
 * session tracking.
 */
package ai.brivenix.unity

import ai.brivenix.unity.telemetry.EventContext
import ai.brivenix.unity.telemetry.ExportAgent
import ai.brivenix.unity.telemetry.SessionTracker
import android.content.Context
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

/** The start that the game calls, on the main thread, once per launch. */
object Brivenix {
    @JvmStatic
    fun initialize(context: Context, gameId: String, userId: String) {
        BrivenixSettings.gameId = gameId
        EventContext.userId = userId
        val firstInstallTime = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        EventContext.installTime =
            OffsetDateTime.ofInstant(Instant.ofEpochMilli(firstInstallTime), ZoneId.systemDefault())
        // Runs only after the context fields are filled, since the export collector throws
        // NullPointerException on an event while installTime is null.
        ExportAgent.initialize(context)
        SessionTracker.initialize(context)
    }
}
