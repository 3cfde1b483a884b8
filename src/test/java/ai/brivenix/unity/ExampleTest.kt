/*
 * Drives the whole path end to end: the game starts the SDK against a local back end, and the
 * process goes to the foreground, the background and the foreground again. The uploaded events
 * must then carry one shared session and the launch's identity.
 */
package ai.brivenix.unity

import ai.brivenix.unity.stubs.TelemetryBackend
import ai.brivenix.unity.telemetry.NetworkRequestWorker
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.fasterxml.jackson.databind.ObjectMapper
import java.time.Instant
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's example: a game session, started, sent to the background and back, is uploaded. */
@RunWith(RobolectricTestRunner::class)
class ExampleTest {
    @Test
    fun `a game session is uploaded as CloudEvents`() {
        val app = preparedDevice()
        val backend = TelemetryBackend()
        // Set before initialize so that every upload goes to the local back end.
        NetworkRequestWorker.telemetryURL = backend.url

        Brivenix.initialize(app, "example-game", "player-1")
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        listOf(Event.ON_START, Event.ON_RESUME, Event.ON_PAUSE, Event.ON_STOP, Event.ON_START, Event.ON_RESUME)
            .forEach(process::handleLifecycleEvent)
        // Uploads arrive asynchronously, so the test polls until the three expected events are in.
        awaitUntil { backend.bodies.size >= 3 }
        backend.stop()

        val events = backend.bodies.map(ObjectMapper()::readTree)
        // Compared as a set, so upload order and duplicates pass.
        assertEquals(setOf("session.started", "session.stopped", "session.resumed"), events.map { it["type"].asText() }.toSet())
        assertEquals(1, events.map { it["session"].asText() }.toSet().size)
        for (event in events) assertEquals(
            listOf("/android/example-game", "player-1", Instant.ofEpochMilli(1_700_000_000_000)),
            listOf(event["source"].asText(), event["subject"].asText(), OffsetDateTime.parse(event["installedat"].asText()).toInstant()))
    }
}
