/*
 * Turns each event published on EventStream into a serialized CloudEvent and hands it to
 * WorkManager as a one-time upload job that waits for a connected network. initialize has to run
 * first. It registers the JSON format that processEvent later resolves, sets workManager,
 * registers this object for activity callbacks and starts collecting. start collects on an IO
 * scope, and processEvent builds each event from the Triple plus the ids held by EventContext.
 */
package ai.brivenix.unity.telemetry

import ai.brivenix.unity.BrivenixSettings
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import io.cloudevents.core.builder.CloudEventBuilder
import io.cloudevents.core.provider.EventFormatProvider
import io.cloudevents.jackson.JsonFormat
import java.net.URI
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ExportAgent : Application.ActivityLifecycleCallbacks {
    /**
     * The SupervisorJob keeps a failed child coroutine from cancelling the scope itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Assigned only in initialize. Reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var workManager: WorkManager

    fun initialize(context: Context) {
        val provider = EventFormatProvider.getInstance()
        // processEvent looks up a serializer by the JSON content type registered here.
        provider.registerFormat(JsonFormat())
        workManager = WorkManager.getInstance(context)
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
        start()
    }

    fun start() {
        scope.launch {
            // Each published event is serialized and queued for upload once a network is available
            EventStream.events.collect { bodyWithTimestamp ->
                val body = processEvent(bodyWithTimestamp)
                if (body == null) {
                    Log.w("ExportAgent", "Null body")
                }

                // Each event gets its own request. The CONNECTED constraint holds the job until a
                // network is up, and the bytes travel under the key body, which
                // NetworkRequestWorker reads back.
                val networkTaskRequest = OneTimeWorkRequestBuilder<NetworkRequestWorker>()
                    .setConstraints(Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setInputData(workDataOf("body" to body))
                    .build()

                workManager.enqueue(networkTaskRequest)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * The first Triple value becomes the CloudEvent type, the second its data bytes and the third
     * its time. A random UUID gives each event a fresh id, and the session id and install time are
     * attached as extensions.
     */
    internal fun processEvent(bodyWithTimestamp: Triple<String, String, OffsetDateTime>): ByteArray? {
        val event = CloudEventBuilder.v1()
            .withSource(URI("/android/${BrivenixSettings.gameId}"))
            .withId(UUID.randomUUID().toString())
            .withTime(bodyWithTimestamp.third)
            .withSubject(EventContext.userId)
            .withType(bodyWithTimestamp.first)
            .withDataContentType("application/json")
            .withExtension("session", EventContext.sessionId)
            .withExtension("installedat", EventContext.installTime!!)
            .withData(bodyWithTimestamp.second.toByteArray())
            .build()

        // Resolve the CloudEvents format
        val format = EventFormatProvider.getInstance().resolveFormat(JsonFormat.CONTENT_TYPE)

        // Serialize the event to a byte array
        return format?.serialize(event)
    }
}
