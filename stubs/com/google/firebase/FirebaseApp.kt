/*
 * Stand-in for Firebase's app, which no registry here serves. As the real one does at start, it
 * sets up the default app from the google_app_id string in the app's resources; without that
 * string there is no app.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val context: Context, val appId: String) {
    companion object {
        private var default: FirebaseApp? = null

        fun getApps(context: Context): List<FirebaseApp> {
            default?.let { return listOf(it) }
            val c = context.applicationContext
            val id = c.resources.getIdentifier("google_app_id", "string", c.packageName)
            val appId = if (id == 0) "" else c.getString(id)
            if (appId.isEmpty()) return emptyList()
            return listOf(FirebaseApp(c, appId).also { default = it })
        }

        fun getInstance(): FirebaseApp = checkNotNull(default) { "no FirebaseApp" }
    }
}
