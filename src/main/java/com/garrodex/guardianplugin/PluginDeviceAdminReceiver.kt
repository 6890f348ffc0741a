package com.garrodex.guardianplugin

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

class PluginDeviceAdminReceiver : DeviceAdminReceiver() {
  // Android enables the admin when the plugin is made device or profile owner.
  override fun onEnabled(context: Context, intent: Intent) {
    PolicyEngine.configureOwner(context)
  }
}
