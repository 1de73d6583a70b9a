package sk.weltadex.quiettube

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the package installer's result for the session that AppUpdates committed. */
internal class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as QuietTubeApp).updates.installationResult(intent)
    }
}
