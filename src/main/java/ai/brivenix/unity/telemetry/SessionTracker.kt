/*
 * Publishes session events to EventStream. initialize publishes a session.started event with
 * device and app details. After that, session.stopped and session.resumed follow as the whole
 * process leaves and returns to the foreground. initialize registers this object with
 * ProcessLifecycleOwner and builds the start event on an IO coroutine, because the advertising-id
 * lookup blocks. resumeTime, stopTime and hasStopped are shared by onStop and onResume to measure
 * active and inactive spans.
 */
package ai.brivenix.unity.telemetry

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SessionTracker : DefaultLifecycleObserver{
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * This is set when the object is created, so the first session.stopped measures from then
     * until the first stop.
     */
    private var resumeTime : Long = System.currentTimeMillis()
    private var stopTime : Long = 0
    private var hasStopped = false

    fun initialize(context: Context){
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        scope.launch {
            createSessionStartedEvent(context)
        }
    }

    internal fun createSessionStartedEvent(context: Context){
        val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        EventStream.publish("session.started", """{"first_open":"${resolveFirstOpen(context)}","app_bundle_id":"${context.packageName}","app_version":"${resolveAppVersion(context)}","ad_id":"${advertisingIdInfo.id}","is_lat":"${advertisingIdInfo.isLimitAdTrackingEnabled}","os":"android","os_version":"${Build.VERSION.RELEASE}","api_level":"${Build.VERSION.SDK_INT}","device":"${Build.DEVICE}","device_type":"${resolveDeviceType(context)}","device_manufacturer":"${Build.MANUFACTURER}"}""")
    }

    private fun resolveFirstOpen(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("ai.brivenix.unity", Context.MODE_PRIVATE)
        // The key's presence, not its stored value, decides the result. The first call writes it
        // and returns true, and later calls on that install return false.
        return if (sharedPreferences.contains("ai.brivenix.is_first_open")){
            false
        } else {
            sharedPreferences.edit().putInt("ai.brivenix.is_first_open", 1).apply()
            true
        }
    }

    private fun resolveAppVersion(context: Context): String{
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    private fun resolveDeviceType(context: Context) : String {
        val layout = context.resources.configuration.screenLayout
        val uiMode = context.resources.configuration.uiMode
        // A television UI mode wins over screen size. Otherwise small and normal layouts count as
        // phone, large and xlarge as tablet, and an undefined size as unknown.
        return if ((uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION){
            "tv"
        } else {
            when (layout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                Configuration.SCREENLAYOUT_SIZE_SMALL, Configuration.SCREENLAYOUT_SIZE_NORMAL -> "phone"
                Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE ->
                        "tablet"
                else -> "unknown"
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // This skips the resume that follows the first start, so session.resumed only reports
        // returns from an earlier stop.
        if(!hasStopped){
            return
        }
        // Resetting resumeTime also begins the next active span that onStop measures. For example,
        // a stop at 10000 ms and a resume at 13000 ms publishes inactive_duration_ms 3000.
        resumeTime = System.currentTimeMillis()
        EventStream.publish("session.resumed", """{"inactive_duration_ms":${resumeTime - stopTime}}""")
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        hasStopped = true
        // With resumeTime at 13000 and a stop at 20000, active_duration_ms is 7000.
        stopTime = System.currentTimeMillis()
        EventStream.publish("session.stopped", """{"active_duration_ms":${stopTime - resumeTime}}""")
    }



}
