package com.garrodex.guardianplugin

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The entry for com.garrodex.childguardianclient. An ordered broadcast gets RESULT_OK when the
 * engine call returned true, else RESULT_CANCELED; STATUS also puts "device_admin" and "owner" in
 * the result extras.
 */
class PolicyCommandReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val done = when (intent.action) {
      "com.garrodex.guardianplugin.APPLY_POLICY" -> PolicyEngine.applyPolicy(
        context,
        intent.getStringExtra("mode") ?: "normal",
        intent.getStringArrayExtra("allowed")?.toSet() ?: emptySet(),
        intent.getStringArrayExtra("blocked")?.toSet() ?: emptySet()
      )
      "com.garrodex.guardianplugin.CLEAR_POLICY" -> PolicyEngine.clearPolicy(context)
      "com.garrodex.guardianplugin.REBOOT_ONCE" -> PolicyEngine.rebootOnce(context)
      "com.garrodex.guardianplugin.STATUS" -> {
        if (isOrderedBroadcast) {
          getResultExtras(true).putBoolean("device_admin", PolicyEngine.isDeviceAdmin(context))
          getResultExtras(true).putBoolean("owner", PolicyEngine.isOwner(context))
        }
        true
      }
      else -> return
    }
    if (isOrderedBroadcast) resultCode = if (done) Activity.RESULT_OK else Activity.RESULT_CANCELED
  }
}
