/*
 * Robolectric tests drive the plugin with the same ordered broadcasts the client sends, then read
 * the results back from the shadowed DevicePolicyManager. The install helper registers fake
 * packages, and makeOwner turns the plugin's admin component into device owner. The send helper
 * sends a broadcast, runs the main looper and returns the result code and extras. Order matters in
 * several tests: a policy saved before ownership, and enableAdmin sent before or after makeOwner,
 * change what configureOwner finds.
 */
package com.garrodex.guardianplugin

import android.app.Activity
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuardianPluginTest {
  private val app = RuntimeEnvironment.getApplication()
  private val dpm = app.getSystemService(DevicePolicyManager::class.java)
  /**
   * Every DevicePolicyManager query below is made as this admin component, so it must match the
   * plugin's own receiver.
   */
  private val admin = ComponentName(app, PluginDeviceAdminReceiver::class.java)
  private val client = "com.garrodex.childguardianclient"

  /**
   * Leaving category at its launcher default gives the package a launcher activity, CATEGORY_HOME
   * makes it a home app, and flags go straight into ApplicationInfo, such as FLAG_SYSTEM.
   */
  private fun install(pkg: String, category: String? = Intent.CATEGORY_LAUNCHER, flags: Int = 0) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
      packageName = pkg
      applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags }
    })
    // A null category installs the package with no resolvable MAIN activity at all.
    if (category == null) return
    pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(category), ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
    })
  }

  /**
   * Only changes the shadow's state and sends no broadcast, so onEnabled runs only when a test
   * also calls enableAdmin.
   */
  private fun makeOwner() {
    shadowOf(dpm).setActiveAdmin(admin)
    shadowOf(dpm).setDeviceOwner(admin)
  }

  /** Sends as the client does: an ordered broadcast; returns the result code and extras. */
  private fun send(intent: Intent): Pair<Int, Bundle?> {
    // Starts at RESULT_FIRST_USER so the caller sees that code if the plugin never sets a result.
    var answer: Pair<Int, Bundle?> = Activity.RESULT_FIRST_USER to null
    // setPackage keeps delivery inside this app, and the final receiver captures the code and
    // extras left after the plugin's receiver runs.
    app.sendOrderedBroadcast(intent.setPackage(app.packageName), null, object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        answer = resultCode to getResultExtras(false)
      }
    }, null, Activity.RESULT_FIRST_USER, null, null)
    // Running the looper delivers the broadcast before answer is read.
    shadowOf(Looper.getMainLooper()).idle()
    return answer
  }

  /**
   * Omitted arguments are put as null extras, so the plugin falls back to mode "normal" and empty
   * sets.
   */
  private fun command(action: String, mode: String? = null, allowed: Array<String>? = null, blocked: Array<String>? = null) =
    send(Intent("com.garrodex.guardianplugin.$action").putExtra("mode", mode)
      .putExtra("allowed", allowed).putExtra("blocked", blocked)).first

  /**
   * Fires the admin-enabled action so onEnabled calls PolicyEngine.configureOwner.
   */
  private fun enableAdmin() = send(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))

  private fun suspended(pkg: String) = dpm.isPackageSuspended(admin, pkg)

  @Test
  fun ownerSetupBlocksUninstallSetsLockTaskAndAppliesThePolicySavedBefore() {
    assertEquals("Guardian Plugin", app.packageManager.getApplicationLabel(app.applicationInfo))
    install(client)
    install("com.example.game")
    // CANCELED here, yet the game ends up suspended after enableAdmin, so the policy must be kept
    // and replayed by configureOwner.
    assertEquals(Activity.RESULT_CANCELED, command("APPLY_POLICY", "app_limit", blocked = arrayOf("com.example.game")))
    makeOwner()
    assertFalse(suspended("com.example.game"))

    enableAdmin()

    assertTrue(dpm.isUninstallBlocked(admin, app.packageName))
    assertTrue(dpm.isUninstallBlocked(admin, client))
    // The plugin comes first in the lock task list, then the client.
    assertEquals(listOf(app.packageName, client), dpm.getLockTaskPackages(admin).toList())
    assertTrue(suspended("com.example.game"))
  }

  @Test
  fun adminEnabledWithoutOwnershipChangesNothing() {
    install(client)
    install("com.example.game")
    command("APPLY_POLICY", "app_limit", blocked = arrayOf("com.example.game"))

    // Ownership is granted only afterwards, and makeOwner does not rerun configureOwner, so
    // nothing is changed.
    enableAdmin()

    makeOwner()
    assertFalse(dpm.isUninstallBlocked(admin, app.packageName))
    assertFalse(dpm.isUninstallBlocked(admin, client))
    assertEquals(0, dpm.getLockTaskPackages(admin).size)
    assertFalse(suspended("com.example.game"))
  }

  @Test
  fun applySuspendsByMode() {
    makeOwner()
    listOf("com.example.game", "com.example.maps", "com.example.chat").forEach { install(it) }

    assertEquals(Activity.RESULT_OK, command("APPLY_POLICY", "app_limit", blocked = arrayOf("com.example.game")))
    assertTrue(suspended("com.example.game"))
    assertFalse(suspended("com.example.chat"))

    // all_app_lock suspends everything except the allowed package, and the game stays suspended
    // from the previous policy.
    assertEquals(Activity.RESULT_OK, command("APPLY_POLICY", "all_app_lock", allowed = arrayOf("com.example.maps")))
    assertTrue(suspended("com.example.game"))
    assertTrue(suspended("com.example.chat"))
    assertFalse(suspended("com.example.maps"))
  }

  @Test
  fun clearLiftsTheSuspensions() {
    makeOwner()
    install("com.example.game")
    command("APPLY_POLICY", "app_limit", blocked = arrayOf("com.example.game"))

    assertEquals(Activity.RESULT_OK, command("CLEAR_POLICY"))

    assertFalse(suspended("com.example.game"))
  }

  @Test
  fun rebootRunsOnlyOnce() {
    makeOwner()
    assertEquals(Activity.RESULT_OK, command("REBOOT_ONCE"))
    // The second reboot request is refused.
    assertEquals(Activity.RESULT_CANCELED, command("REBOOT_ONCE"))
  }

  @Test
  fun statusReportsAdminAndOwner() {
    // Each call sends a fresh STATUS broadcast, and !! relies on the plugin creating the result
    // extras.
    val status = { send(Intent("com.garrodex.guardianplugin.STATUS")).second!! }
    assertFalse(status().getBoolean("device_admin"))
    assertFalse(status().getBoolean("owner"))
    makeOwner()
    assertTrue(status().getBoolean("device_admin"))
    assertTrue(status().getBoolean("owner"))
  }

  @Test
  fun neverSuspendsTheFixedListHomeAppsOrSystemAppsWithAKeywordName() {
    makeOwner()
    install("com.android.settings")
    install("com.example.home", Intent.CATEGORY_HOME)
    install("com.example.settings")
    // The same "settings" name stays unsuspended with FLAG_SYSTEM, but com.example.settings has no
    // flag and is suspended.
    install("com.vendor.settings", flags = ApplicationInfo.FLAG_SYSTEM)

    command("APPLY_POLICY", "app_limit",
      blocked = arrayOf("com.android.settings", "com.example.home", "com.example.settings", "com.vendor.settings"))

    assertFalse(suspended("com.android.settings"))
    assertFalse(suspended("com.example.home"))
    assertTrue(suspended("com.example.settings"))
    assertFalse(suspended("com.vendor.settings"))
  }

  @Test
  fun aNewPolicyChangesOnlyTheDifference() {
    makeOwner()
    listOf("a", "b", "c").forEach { install("com.example.$it") }
    command("APPLY_POLICY", "app_limit", blocked = arrayOf("com.example.a", "com.example.b"))

    // Moving from {a, b} to {b, c} lifts a, keeps b and suspends c.
    command("APPLY_POLICY", "app_limit", blocked = arrayOf("com.example.b", "com.example.c"))

    assertFalse(suspended("com.example.a"))
    assertTrue(suspended("com.example.b"))
    assertTrue(suspended("com.example.c"))
  }

  @Test
  fun anUnknownModeLiftsEverySuspension() {
    makeOwner()
    install("com.example.game")
    command("APPLY_POLICY", "app_limit", blocked = arrayOf("com.example.game"))

    // The unknown mode still returns OK but lifts the earlier suspension.
    assertEquals(Activity.RESULT_OK, command("APPLY_POLICY", "holiday", blocked = arrayOf("com.example.game")))

    assertFalse(suspended("com.example.game"))
  }
}
