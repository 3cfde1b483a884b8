/*
 * Checks what SessionTracker publishes to the shared event stream: the started event's first-open
 * flag and device type, and which lifecycle changes produce events.
 */
package ai.brivenix.unity.telemetry

import ai.brivenix.unity.installedApp
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTrackerTest {
    /**
     * Takes exactly count events, then stops; it fails after 10 seconds if fewer arrive, and it
     * leaves later events in the channel.
     */
    private fun published(count: Int) = runBlocking { withTimeout(10_000) { EventStream.events.take(count).toList() } }

    @Test
    fun `session started tells the first open and the device type`() {
        val app = installedApp()
        // Only the first call, where i == 0, should report first_open true; the screen qualifiers
        // map to phone, tv and tablet.
        for ((i, configuration) in listOf("normal" to "phone", "television" to "tv", "xlarge" to "tablet").withIndex()) {
            RuntimeEnvironment.setQualifiers(configuration.first)
            SessionTracker.createSessionStartedEvent(app)
            val data = published(1).single().second
            assertTrue(data, data.contains(""""first_open":"${i == 0}"""") && data.contains(""""device_type":"${configuration.second}""""))
        }
    }

    @Test
    fun `only a stop and the resume after it publish, with their durations`() {
        SessionTracker.initialize(installedApp())
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        listOf(Event.ON_START, Event.ON_RESUME, Event.ON_PAUSE, Event.ON_STOP).forEach(process::handleLifecycleEvent)
        // Keeps the background span at least 1 ms, so the inactive duration matches the nonzero
        // pattern below.
        Thread.sleep(20)
        listOf(Event.ON_START, Event.ON_RESUME).forEach(process::handleLifecycleEvent)

        // The first three events include a session.started, which is dropped before comparing.
        val events = published(3).filter { it.first != "session.started" }
        assertEquals(listOf("session.stopped", "session.resumed"), events.map { it.first })
        assertTrue(events[0].second.matches(Regex("""\{"active_duration_ms":\d+}""")))
        assertTrue(events[1].second.matches(Regex("""\{"inactive_duration_ms":[1-9]\d*}""")))
    }
}
