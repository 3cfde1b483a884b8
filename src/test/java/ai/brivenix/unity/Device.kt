/*
 * Test helpers that give the Robolectric app package info and a validated network, start
 * WorkManager, and poll a condition while running main-thread work.
 */
package ai.brivenix.unity

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The game's app, with a versionName and a first install time. */
fun installedApp(): Application {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
        versionName = "1.4.2"
        // Epoch milliseconds; the tests expect this exact instant back as installedat.
        firstInstallTime = 1_700_000_000_000
    }
    return app
}

/** A validated network, and WorkManager initialized as the app's merged manifest would. */
fun preparedDevice(): Application {
    val app = installedApp()
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    // A test has no startup initializer to do this, and a second call in one process throws
    // IllegalStateException.
    WorkManager.initialize(app, Configuration.Builder().build())
    return app
}

/** Waits, idling the main looper, which WorkManager posts to. */
fun awaitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        // Runs callbacks posted to the main looper, which Robolectric does not run on its own
        // while the test thread waits; the 50 ms sleep lets background threads progress.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
