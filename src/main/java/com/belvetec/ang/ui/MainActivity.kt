/*
 * Runs the main screen: a server list redrawn whenever the view model's LiveData changes, a row of
 * group tabs and menu actions. launchTask shows the progress bar and runs slow work on
 * Dispatchers.IO; the ping, sort and subscription branches hand results back on Dispatchers.Main.
 * Creation shows the current group, moves legacy servers in the background and tries a silent
 * login.
 */
package com.belvetec.ang.ui

import android.app.AlertDialog
import android.content.ClipboardManager
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityMainBinding
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.util.AutoLoginManager
import com.belvetec.ang.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    internal lateinit var binding: ActivityMainBinding
    internal val mainViewModel: MainViewModel by lazy {
        ViewModelProvider(mainActivityViewModelStore(), mainActivityDefaultViewModelFactory())[MainViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        mainViewModel.serverList.observe(this) { servers ->
            binding.serverList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, servers.map {
                "${it.vmess["ps"]?.asString}  ${it.vmess["add"]?.asString}:${it.vmess["port"]?.asString}  ${it.delay ?: ""}"
            })
        }
        mainViewModel.reloadServerList()
        initGroupTab()
        // Migration reads and writes preferences, so it runs on IO; its result is handed to the
        // main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = AngConfigManager.migrateLegacyConfig(this@MainActivity)
            withContext(Dispatchers.Main) { migrateLegacyCompleted(result) }
        }
        autoLogin()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.import_clipboard -> {
                val clipboard = getSystemService(ClipboardManager::class.java)
                // Only the first clip item is read; an empty or non-text clipboard becomes an
                // empty string.
                val text = clipboard?.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
                launchTask { importBatchConfigTask(text) }
            }
            R.id.sub_update -> launchTask {
                val count = AngConfigManager.updateConfigViaSub(mainViewModel.subscriptionId)
                withContext(Dispatchers.Main) { importConfigViaSubCompleted(count) }
            }
            R.id.login -> showLoginDialog()
            R.id.ping_all -> launchTask {
                mainViewModel.testAllServers()
                withContext(Dispatchers.Main) {
                    // Test delays are written to storage, so the list is reloaded from there
                    // before the bar is hidden.
                    mainViewModel.reloadServerList()
                    binding.pbWaiting.hide()
                }
            }
            R.id.sort_by_test_results -> launchTask {
                mainViewModel.sortByTestResults()
                withContext(Dispatchers.Main) { sortByTestResultsCompleted() }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The bar is shown on the calling thread; the task runs on IO and must switch to Main for
     * views.
     */
    private fun launchTask(task: suspend CoroutineScope.() -> Unit) {
        binding.pbWaiting.show()
        lifecycleScope.launch(Dispatchers.IO, block = task)
    }

    /**
     * Startup passes no failure action, so a failed silent login shows nothing; a success imports
     * the returned JSON as a task with the progress bar.
     */
    private fun autoLogin(onFailure: () -> Unit = {}) =
        AutoLoginManager.getInstance().performSilentAutoLogin(this, lifecycleScope, { json ->
            launchTask { processNodesTask(json) }
        }, onFailure)

    private fun showLoginDialog() {
        val email = EditText(this).apply { hint = "Email" }
        val password = EditText(this).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(email)
            addView(password)
        }
        // OK saves the entered credentials, then runs the startup login path with a failure toast
        // instead of silence.
        AlertDialog.Builder(this).setTitle("Login").setView(form)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                AutoLoginManager.getInstance().saveLoginInfo(this, email.text.toString(), password.text.toString())
                autoLogin { toastError(R.string.toast_failure) }
            }.show()
    }

    /** One tab a group, the current one checked; a tap shows that group. */
    internal fun initGroupTab() {
        // Clearing first lets this rebuild the tabs after groups change; groups "" and a URL give
        // tabs Default and that URL.
        binding.groupTabs.removeAllViews()
        for (id in AngConfigManager.groupIds()) {
            val tab = RadioButton(this).apply {
                text = id.ifEmpty { "Default" }
                setOnClickListener { mainViewModel.subscriptionIdChanged(id) }
            }
            binding.groupTabs.addView(tab)
            // The tab whose id equals the view model's group is checked, so the selection survives
            // a rebuild.
            tab.isChecked = id == mainViewModel.subscriptionId
        }
    }
}
