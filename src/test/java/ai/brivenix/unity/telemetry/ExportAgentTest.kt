/*
 * Checks that the export collector dies on an event sent before installTime is set, and that
 * restarting it delivers later events as CloudEvents with every context field.
 */
package ai.brivenix.unity.telemetry

import ai.brivenix.unity.BrivenixSettings
import ai.brivenix.unity.awaitUntil
import ai.brivenix.unity.preparedDevice
import ai.brivenix.unity.stubs.TelemetryBackend
import com.fasterxml.jackson.databind.ObjectMapper
import java.time.OffsetDateTime
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportAgentTest {
    @Test
    fun `without an install time the collector fails, and start() again exports the next event as a CloudEvent`() {
        val app = preparedDevice()
        val backend = TelemetryBackend()
        NetworkRequestWorker.telemetryURL = backend.url
        BrivenixSettings.gameId = "game-7"
        EventContext.userId = "user-9"
        val collectorFailure = CompletableFuture<Throwable>()
        // The collector's exception reaches this default uncaught handler, so the future captures
        // it; get waits up to 10 seconds.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> collectorFailure.complete(e) }
        ExportAgent.initialize(app)
        EventStream.publish("session.started", "{}")
        assertTrue(collectorFailure.get(10, TimeUnit.SECONDS) is NullPointerException)

        EventContext.installTime = OffsetDateTime.parse("2026-01-02T03:04:05Z")
        // Taken before publishing, so the event's time stamp can never be earlier.
        val publishedAfter = OffsetDateTime.now()
        ExportAgent.start()
        EventStream.publish("session.stopped", """{"active_duration_ms":42}""")
        awaitUntil { backend.bodies.isNotEmpty() }
        val event = ObjectMapper().readTree(backend.bodies.single())
        val expected = mapOf("source" to "/android/game-7", "subject" to "user-9", "type" to "session.stopped",
            "session" to EventContext.sessionId, "installedat" to "2026-01-02T03:04:05Z")
        // Mapping the expected keys to the event's values compares all five fields in one
        // assertion that shows every mismatch.
        assertEquals(expected, expected.mapValues { event[it.key].asText() })
        // The data string is embedded as a JSON object, not as text.
        assertEquals(42, event["data"]["active_duration_ms"].asInt())
        assertFalse(OffsetDateTime.parse(event["time"].asText()).isBefore(publishedAfter))
    }
}
