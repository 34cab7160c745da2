/*
 * Matches the device's manufacturer and brand text against known groups and returns written steps
 * plus a list of vendor settings screens for letting the app keep running in the background. of
 * returns null when nothing matches; open tries each listed screen in order and falls back to the
 * app's details screen.
 */
package com.valmevik.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Each entry in screens is a "package/class" string naming an explicit activity to start.
 */
class Maker(val name: String, val steps: String, private val screens: List<String>) {

    /** Open the manufacturer's battery screen, or the app's details screen if none opens. */
    fun open(c: Context) {
        for (component in screens) {
            // Entries must hold a slash: with none, split yields one part and taking the second
            // throws, outside runCatching.
            val (pkg, cls) = component.split('/')
            // runCatching absorbs failures such as a missing or refused activity, so the loop
            // moves on to the next entry.
            val opened = runCatching {
                c.startActivity(Intent().setComponent(ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess
            // The first screen that starts ends the search.
            if (opened) return
        }
        // None opened; fall back to the app's details screen.
        runCatching {
            // Wrapped as well, so a failure here passes without effect.
            c.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", c.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    companion object {
        /**
         * Joining manufacturer and brand lets a device match by either name.
         */
        fun of(maker: String = "${Build.MANUFACTURER} ${Build.BRAND}"): Maker? {
            // Lowercasing makes every check below case-insensitive.
            val m = maker.lowercase()
            // Substring match: any listed word found anywhere in the text counts.
            fun has(vararg s: String) = s.any { m.contains(it) }
            // Branches are tried top down and the first hit wins, so text containing words from
            // two groups takes the earlier group's steps and screens.
            return when {
                has("samsung") -> Maker("Samsung",
                    "Open Battery, then Background usage limits, then Never auto sleeping apps. Press + and add ValmeVik.",
                    listOf("com.samsung.android.lool/com.samsung.android.sm.battery.ui.BatteryActivity",
                           "com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity"))
                has("xiaomi", "redmi", "poco") -> Maker("Xiaomi",
                    "Turn on Autostart for ValmeVik. Then, in its app info: under Battery saver choose No restrictions, and under Other permissions allow Show on lock screen and Open new windows while running in the background.",
                    listOf("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"))
                has("oppo", "realme", "oneplus") -> Maker("Oppo, Realme and OnePlus",
                    "In ValmeVik’s app info, open Battery usage. Turn on Allow background activity and Allow auto launch.",
                    listOf("com.coloros.safecenter/com.coloros.safecenter.startupapp.StartupAppListActivity",
                           "com.oplus.battery/com.oplus.powermanager.fuelgaue.PowerUsageModelActivity"))
                has("vivo", "iqoo") -> Maker("Vivo",
                    "Turn on Autostart for ValmeVik. Then, in Settings, under Battery, Background power consumption: choose Don’t restrict. In its permissions, allow Show on lock screen.",
                    listOf("com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                           "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"))
                has("tecno", "infinix", "itel", "transsion") -> Maker("Tecno, Infinix and itel",
                    "Open Phone Master, then Toolbox, then Auto-start. Turn on ValmeVik. Then, in Settings, under Battery, let ValmeVik run in the background.",
                    listOf("com.transsion.phonemaster/com.cyin.himgr.autostart.AutoStartActivity"))
                has("huawei", "honor") -> Maker("Huawei and Honor",
                    "In Settings, under Battery, App launch: turn off Manage automatically for ValmeVik, and turn on all three that appear.",
                    listOf("com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                           "com.hihonor.systemmanager/com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
                else -> null
            }
        }
    }
}
