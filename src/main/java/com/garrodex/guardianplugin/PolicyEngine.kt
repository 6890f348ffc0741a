/*
 * Applies app restrictions through DevicePolicyManager when this app is device or profile owner,
 * and keeps the requested policy in the "guardian_plugin" preferences so it can be applied again
 * later. applyPolicy saves the mode and package sets first. It then turns the mode into a target
 * set, which suspendPackages compares with the "suspended" set stored by the previous run, so only
 * the differences reach the system. configureOwner blocks uninstall and sets lock-task packages
 * before replaying the saved policy. Every target passes through shouldNeverSuspend, which checks
 * a fixed list, the current home apps and keyword-matched system packages.
 */
package com.garrodex.guardianplugin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo

object PolicyEngine {
  private const val PREFS = "guardian_plugin"

  /**
   * The admin component passed to every DevicePolicyManager call in this object, built from
   * PluginDeviceAdminReceiver.
   */
  fun admin(context: Context): ComponentName =
    ComponentName(context, PluginDeviceAdminReceiver::class.java)

  fun isDeviceAdmin(context: Context): Boolean {
    val dpm = context.getSystemService(DevicePolicyManager::class.java)
    return dpm.isAdminActive(admin(context))
  }

  /**
   * Either kind of ownership counts, and each method here that changes device state returns false
   * without acting when this is false.
   */
  fun isOwner(context: Context): Boolean {
    val dpm = context.getSystemService(DevicePolicyManager::class.java)
    return dpm.isDeviceOwnerApp(context.packageName) || dpm.isProfileOwnerApp(context.packageName)
  }

  /**
   * If any of the three calls throws, the result is false and the saved policy is not replayed,
   * but calls that already succeeded stay in effect. Once they succeed, true is returned even if
   * applySavedPolicy fails.
   */
  fun configureOwner(context: Context): Boolean {
    if (!isOwner(context)) return false
    val dpm = context.getSystemService(DevicePolicyManager::class.java)
    val cn = admin(context)
    val result = runCatching {
      dpm.setUninstallBlocked(cn, context.packageName, true)
      dpm.setUninstallBlocked(cn, "com.garrodex.childguardianclient", true)
      dpm.setLockTaskPackages(cn, arrayOf(context.packageName, "com.garrodex.childguardianclient"))
      true
    }.getOrDefault(false)
    if (!result) return false
    applySavedPolicy(context)
    return true
  }

  /**
   * The policy is saved before the owner check, so a policy requested without ownership is kept
   * and replayed later by configureOwner.
   */
  fun applyPolicy(context: Context, mode: String, allowed: Set<String>, blocked: Set<String>): Boolean {
    savePolicy(context, mode, allowed, blocked)
    if (!isOwner(context)) return false
    // For example, with launcher packages {a, b, c}, allowed {b} and c protected, "all_app_lock"
    // yields {a}. "app_limit" ignores allowed. Any other mode, "normal" included, yields an empty
    // set, which lifts every suspension recorded earlier.
    val targets = when (mode) {
      "app_limit" -> blocked.filterNot { shouldNeverSuspend(context, it) }.toSet()
      "all_app_lock" -> launchablePackages(context)
        .filterNot { shouldNeverSuspend(context, it) }
        .toSet() - allowed
      else -> emptySet()
    }
    return suspendPackages(context, targets)
  }

  /**
   * This skips applyPolicy's mode handling but still saves the policy first, and suspendPackages
   * does its own owner check.
   */
  fun clearPolicy(context: Context): Boolean {
    savePolicy(context, "normal", emptySet(), emptySet())
    return suspendPackages(context, emptySet())
  }

  /**
   * Missing keys fall back to "normal" and empty sets, so with nothing saved this lifts all
   * recorded suspensions.
   */
  fun applySavedPolicy(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val mode = prefs.getString("mode", "normal") ?: "normal"
    val allowed = prefs.getStringSet("allowed", emptySet()) ?: emptySet()
    val blocked = prefs.getStringSet("blocked", emptySet()) ?: emptySet()
    return applyPolicy(context, mode, allowed, blocked)
  }

  fun rebootOnce(context: Context): Boolean {
    if (!isOwner(context)) return false
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    if (prefs.getBoolean("rebooted_once", false)) return false
    // The flag is written before the reboot attempt, so a reboot that throws is not retried, and
    // later calls return false.
    prefs.edit().putBoolean("rebooted_once", true).apply()
    val dpm = context.getSystemService(DevicePolicyManager::class.java)
    return runCatching {
      dpm.reboot(admin(context))
      true
    }.getOrDefault(false)
  }

  private fun savePolicy(context: Context, mode: String, allowed: Set<String>, blocked: Set<String>) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString("mode", mode)
      .putStringSet("allowed", allowed)
      .putStringSet("blocked", blocked)
      .apply()
  }

  /**
   * For example, with stored {a, b} and targets {b, c}, a is unsuspended, c is suspended and b is
   * left alone. The stored set is replaced only if neither call throws. Packages absent from the
   * stored set are never unsuspended here.
   */
  private fun suspendPackages(context: Context, targets: Set<String>): Boolean {
    if (!isOwner(context)) return false
    val dpm = context.getSystemService(DevicePolicyManager::class.java)
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val old = prefs.getStringSet("suspended", emptySet()) ?: emptySet()
    val unsuspend = (old - targets).toTypedArray()
    val suspend = (targets - old).toTypedArray()
    return runCatching {
      if (unsuspend.isNotEmpty()) dpm.setPackagesSuspended(admin(context), unsuspend, false)
      if (suspend.isNotEmpty()) dpm.setPackagesSuspended(admin(context), suspend, true)
      prefs.edit().putStringSet("suspended", targets).apply()
      true
    }.getOrDefault(false)
  }

  /**
   * Lists every package with a launcher activity, and duplicate packages collapse into the set.
   */
  private fun launchablePackages(context: Context): Set<String> {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return context.packageManager.queryIntentActivities(intent, 0)
      .mapNotNull { it.activityInfo }
      .map { it.packageName }
      .filter { it.isNotBlank() }
      .toSet()
  }

  /**
   * The set is rebuilt on each call, home-app query included, and shouldNeverSuspend calls this
   * once per candidate package.
   */
  private fun neverSuspendPackages(context: Context): Set<String> = setOf(
    context.packageName,
    "com.garrodex.childguardianclient",
    "android",
    "com.android.shell",
    "com.android.systemui",
    "com.android.settings",
    "com.google.android.settings",
    "com.miui.securitycenter",
    "com.lbe.security.miui",
    "com.miui.packageinstaller",
    "com.miui.global.packageinstaller",
    "com.huawei.systemmanager",
    "com.hihonor.systemmanager",
    "com.coloros.safecenter",
    "com.oplus.safecenter",
    "com.oppo.safe",
    "com.iqoo.secure",
    "com.vivo.permissionmanager",
    "com.samsung.android.packageinstaller",
    "com.samsung.android.permissioncontroller",
    "com.android.phone",
    "com.android.dialer",
    "com.google.android.dialer",
    "com.android.mms",
    "com.google.android.apps.messaging",
    "com.google.android.permissioncontroller",
    "com.android.permissioncontroller",
    "com.google.android.packageinstaller",
    "com.android.packageinstaller",
    "com.miui.screenrecorder",
    "com.android.screenrecord",
    "com.coloros.screenrecorder",
    "com.oplus.screenrecorder",
    "com.heytap.screenrecorder",
    "com.oneplus.screenrecord",
    "com.huawei.screenrecorder",
    "com.bbk.screenrecorder",
    "com.vivo.screenrecorder",
    "com.samsung.android.app.smartcapture",
    "com.miui.home",
    "com.miui.newhome",
    "com.mi.android.globallauncher",
    "com.huawei.android.launcher",
    "com.sec.android.app.launcher",
    "com.oppo.launcher",
    "com.coloros.launcher",
    "com.realme.launcher",
    "com.oneplus.launcher",
    "com.vivo.launcher",
    "com.bbk.launcher2",
    "com.google.android.apps.nexuslauncher",
    "com.android.launcher",
    "com.android.launcher2",
    "com.android.launcher3"
  ) + homePackages(context)

  /**
   * An exact list match protects a package whatever its flags. A keyword match protects it only
   * when it is a system or updated system app, so a user-installed package whose name contains
   * "settings" can still be suspended.
   */
  private fun shouldNeverSuspend(context: Context, packageName: String): Boolean {
    if (neverSuspendPackages(context).contains(packageName)) return true
    val lower = packageName.lowercase()
    val keywordMatched = listOf(
      "permissioncontroller",
      "packageinstaller",
      "installer",
      "systemui",
      "settings",
      "securitycenter",
      "safecenter",
      "systemmanager",
      "permissionmanager",
      "screenrecorder",
      "screenrecord",
      "screencapture",
      "smartcapture",
      "mediaprojection",
      "media.projection"
    ).any { lower.contains(it) }
    return keywordMatched && isSystemPackage(context, packageName)
  }

  /**
   * Any failed lookup, such as a package that is not installed, counts as not a system package.
   */
  private fun isSystemPackage(context: Context, packageName: String): Boolean =
    runCatching {
      val info = context.packageManager.getApplicationInfo(packageName, 0)
      (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
        (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    }.getOrDefault(false)

  /**
   * Adds whichever home apps are currently installed, including any missing from the fixed list.
   */
  private fun homePackages(context: Context): Set<String> {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    return context.packageManager.queryIntentActivities(intent, 0)
      .map { it.activityInfo.packageName }
      .filter { it.isNotBlank() }
      .toSet()
  }
}
