/*
 * Keeps the running Application in a static field once onCreate has run.
 */
package com.belvetec.ang

import android.app.Application

class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        lateinit var application: AngApplication
    }
}
