/*
 * Uploads one serialized event by POSTing the bytes stored under the key body to telemetryURL, and
 * reports success only for HTTP 200.
 */
package ai.brivenix.unity.telemetry

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NetworkRequestWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    companion object {
        /**
         * Being a var, it can be reassigned, and each doWork reads whatever value it holds when it
         * runs.
         */
        var telemetryURL = "https://game.prod.studio-backend.example/telemetry/"
    }
    override suspend fun doWork(): Result {
        val urlConnection = withContext(Dispatchers.IO) {
            URL(telemetryURL).openConnection()
        } as? HttpURLConnection ?: return Result.retry()

        urlConnection.requestMethod = "POST"
        val input = inputData.getByteArray("body")
        urlConnection.doOutput = true
        urlConnection.outputStream.use { it.write(input) }
        val responseCode = urlConnection.responseCode
        urlConnection.disconnect()
        // Any other status, including other 2xx codes, returns retry, so WorkManager reschedules
        // the job under its backoff policy.
        if(responseCode == HttpURLConnection.HTTP_OK) {
            return Result.success()
        } else {
            return Result.retry()
        }
    }
}
