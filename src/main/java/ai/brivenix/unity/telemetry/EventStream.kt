/*
 * Queues (type, data, publish time) triples from any publisher for one collector of events.
 */
package ai.brivenix.unity.telemetry

import java.time.OffsetDateTime
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

object EventStream {
    /** Buffered, so events published before collecting began still reach the collector once. */
    private val channel = Channel<Triple<String, String, OffsetDateTime>>(Channel.UNLIMITED)
    /**
     * receiveAsFlow hands each event to only one collector, even if several collect at once.
     */
    val events: Flow<Triple<String, String, OffsetDateTime>> = channel.receiveAsFlow()

    fun publish(type: String, data: String) {
        channel.trySend(Triple(type, data, OffsetDateTime.now()))
    }
}
