/*
 * Stores an email and password in the private "UserInfo" preferences and re-logs in silently once
 * the stored last-login time is at least 24 hours old. performSilentAutoLogin checks this through
 * shouldAutoLogin, calls NetUtils.getConfigJsonFromServer on the IO dispatcher and reports to
 * callbacks on the Main dispatcher. A success stamps the current time, and the invalid-credentials
 * message wipes the stored login.
 */
package com.belvetec.ang.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AutoLoginManager {

    companion object {
        private const val TAG = "AutoLoginManager"
        private const val PREF_NAME = "UserInfo"
        private const val KEY_EMAIL = "email"
        private const val KEY_PASSWORD = "password"
        private const val KEY_LAST_LOGIN_TIME = "last_login_time"
        private const val LOGIN_INTERVAL_HOURS = 24

        /**
         * 24 × 60 × 60 = 86,400 as Int, then × 1000L gives 86,400,000 ms as a Long.
         */
        private const val LOGIN_INTERVAL_MS = LOGIN_INTERVAL_HOURS * 60 * 60 * 1000L

        @Volatile
        private var INSTANCE: AutoLoginManager? = null

        // Double-checked locking singleton
        fun getInstance(): AutoLoginManager {
            // The unlocked read is fast once set; the second read inside synchronized stops two
            // racing threads from each creating an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AutoLoginManager().also { INSTANCE = it }
            }
        }
    }

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun hasUserLoggedIn(context: Context): Boolean {
        val prefs = getSharedPreferences(context)
        val email = prefs.getString(KEY_EMAIL, "")
        val password = prefs.getString(KEY_PASSWORD, "")
        // Both values must be non-empty; an email saved without a password counts as logged out.
        return !email.isNullOrEmpty() && !password.isNullOrEmpty()
    }

    fun shouldAutoLogin(context: Context): Boolean {
        if (!hasUserLoggedIn(context)) {
            return false
        }

        val prefs = getSharedPreferences(context)
        // A missing timestamp reads as 0, so a login is due at once; otherwise 90,000,000 ms since
        // the last login is due, 86,399,999 is not.
        val lastLoginTime = prefs.getLong(KEY_LAST_LOGIN_TIME, 0)
        val currentTime = System.currentTimeMillis()

        return (currentTime - lastLoginTime) >= LOGIN_INTERVAL_MS
    }

    fun updateLastLoginTime(context: Context) {
        val prefs = getSharedPreferences(context)
        prefs.edit().putLong(KEY_LAST_LOGIN_TIME, System.currentTimeMillis()).apply()
    }

    fun performSilentAutoLogin(
        context: Context,
        coroutineScope: CoroutineScope,
        onSuccess: (JsonObject) -> Unit,
        onFailure: () -> Unit = {}
    ) {
        // Neither callback runs here, so a caller gets no signal when no login is stored or the
        // interval has not passed.
        if (!shouldAutoLogin(context)) {
            return
        }

        val prefs = getSharedPreferences(context)
        val email = prefs.getString(KEY_EMAIL, "") ?: ""
        val password = prefs.getString(KEY_PASSWORD, "") ?: ""

        if (email.isEmpty() || password.isEmpty()) {
            onFailure()
            return
        }

        Log.d(TAG, "Attempting silent auto-login for user: $email")

        coroutineScope.launch(Dispatchers.IO) {
            try {
                val result: JsonObject = NetUtils.getConfigJsonFromServer(email, password)

                // Both callbacks and the preference writes they trigger run on the Main
                // dispatcher.
                withContext(Dispatchers.Main) {
                    if (result != null) {
                        // If "result" is absent, the access throws, and the catch below turns that
                        // into onFailure.
                        val loginResult = result.get("result").asString
                        if ("success" == loginResult) {
                            Log.d(TAG, "Silent auto-login successful")
                            updateLastLoginTime(context)
                            onSuccess(result)
                        } else {
                            Log.d(TAG, "Silent auto-login failed: $loginResult")
                            // Only this exact message clears the stored login; other errors keep
                            // it for a later retry.
                            if ("error" == loginResult && result.has("message")) {
                                val message = result.get("message").asString
                                if ("Email or Password Invalid" == message) {
                                    Log.d(TAG, "Invalid credentials detected, clearing login info")
                                    clearLoginInfo(context)
                                }
                            }
                            onFailure()
                        }
                    } else {
                        Log.d(TAG, "Silent auto-login failed: null result")
                        onFailure()
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "Silent auto-login error: ${e.message}")
                withContext(Dispatchers.Main) {
                    onFailure()
                }
            }
        }
    }

    /** Saves a new login; the timestamp is dropped so that the login is due at once. */
    fun saveLoginInfo(context: Context, email: String, password: String) {
        getSharedPreferences(context).edit()
            .putString(KEY_EMAIL, email)
            .putString(KEY_PASSWORD, password)
            .remove(KEY_LAST_LOGIN_TIME)
            .apply()
    }

    fun clearLoginInfo(context: Context) {
        val prefs = getSharedPreferences(context)
        prefs.edit()
            .remove(KEY_EMAIL)
            .remove(KEY_PASSWORD)
            .remove(KEY_LAST_LOGIN_TIME)
            .apply()
        Log.d(TAG, "Login info cleared")
    }
}
