/*
 * Checks that an HTTP 500 from the back end leaves the upload queued for another attempt instead
 * of failing it.
 */
package ai.brivenix.unity.telemetry

import ai.brivenix.unity.Brivenix
import ai.brivenix.unity.awaitUntil
import ai.brivenix.unity.preparedDevice
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkRequestWorkerTest {
    @Test
    fun `an error status from the back end is retried, not failed`() {
        val failingBackend = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of -1 sends the response with no body.
        failingBackend.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        failingBackend.start()
        NetworkRequestWorker.telemetryURL = "http://127.0.0.1:${failingBackend.address.port}/"
        val app = preparedDevice()
        Brivenix.initialize(app, "game", "user")
        // Uploads are found by the worker's class name, used as a WorkManager tag.
        val uploads = { WorkManager.getInstance(app).getWorkInfosByTag(NetworkRequestWorker::class.java.name).get() }
        // Also stops waiting on a finished state, so a wrongly failed upload ends the wait and the
        // next assertion reports it.
        awaitUntil { uploads().any { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 } }
        failingBackend.stop(0)
        assertEquals(WorkInfo.State.ENQUEUED to 1, uploads().single().let { it.state to it.runAttemptCount })
    }
}
