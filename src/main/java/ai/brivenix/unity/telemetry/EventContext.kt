/*
 * Holds the per-launch identity attached to each exported event; userId must be set before it is
 * read.
 */
package ai.brivenix.unity.telemetry

import java.time.OffsetDateTime
import java.util.UUID

object EventContext {
    lateinit var userId: String
    /** One session per process. */
    val sessionId: String = UUID.randomUUID().toString()
    /** Null until the start sets it. */
    var installTime: OffsetDateTime? = null
}
