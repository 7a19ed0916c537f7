/*
 * Drives the app under Robolectric through its real menus, dialog and tabs, against loopback
 * sockets, an HTTP server and a separately launched login server. Coroutines on Dispatchers.IO run
 * on real threads, so waitFor sleeps in real time and idles the main looper to run what they post
 * back, failing after 15 s. toast clears recorded toasts, runs an action and returns the text of
 * the next one.
 */
package com.belvetec.ang

import android.app.AlertDialog
import android.content.*
import android.content.pm.*
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.ui.*
import com.belvetec.ang.util.*
import com.belvetec.ang.viewmodel.MainViewModel
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.net.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * setup drives the activity through create, start and resume, so onCreate's migration and
     * silent login begin here.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun toast(action: () -> Unit = {}): String {
        // Cleared first so an earlier toast cannot satisfy the wait.
        ShadowToast.reset()
        action()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun MainActivity.menu(id: Int) = shadowOf(this).clickMenuItem(id)

    private fun MainActivity.rows() = binding.serverList.adapter.let { a -> List(a.count) { a.getItem(it) as String } }

    private fun MainActivity.tab(index: Int) = binding.groupTabs.getChildAt(index).performClick()

    private fun vmess(ps: String, port: Int) = "vmess://" + Utils.encode("""{"ps":"$ps","add":"127.0.0.1","port":"$port"}""")

    private fun clip(text: String) =
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", text))

    @Test
    fun importsFromClipboardAndSwitchesGroups() {
        val app = start()
        clip("${vmess("a", 1)}\njunk\n${vmess("b", 2)}")
        // The junk line is skipped, so two configs import; untested rows end in two spaces with no
        // delay.
        assertEquals("Imported 2 configs", toast { app.menu(R.id.import_clipboard) })
        assertEquals(listOf("a  127.0.0.1:1  ", "b  127.0.0.1:2  "), app.rows())
        clip("")
        assertEquals("Failure", toast { app.menu(R.id.import_clipboard) })
        // Reset by hand because a subscription URL alone is expected to show no toast.
        ShadowToast.reset()
        clip("http://127.0.0.1:1/sub")
        app.menu(R.id.import_clipboard)
        // Importing the URL adds a group, so the tab row is rebuilt with a second tab.
        waitFor { app.binding.groupTabs.childCount == 2 }
        assertNull(ShadowToast.getTextOfLatestToast())
        app.tab(1)
        assertEquals(0, app.rows().size)
        app.tab(0)
        assertEquals(2, app.rows().size)
    }

    @Test
    fun updatesSubscription() {
        // Port 0 picks a free port; the body is Base64, so the update takes the decode path.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val body = Utils.encode("${vmess("x", 1)}\n${vmess("y", 2)}").toByteArray()
        server.createContext("/") { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.write(body); it.close() }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/sub"
        // Seeding the URL group gives it a tab and an old server that the update is expected to
        // replace.
        AngConfigManager.importBatchConfig(vmess("old", 1), url, true)
        val app = start()
        app.tab(1)
        assertEquals("Subscription updated with 2 configs", toast { app.menu(R.id.sub_update) })
        server.stop(0)
        // Only x and y remain: the update replaced the group rather than appending.
        assertEquals(listOf("x", "y"), app.rows().map { it.substringBefore(" ") })
        app.mainViewModel.subscriptionIdChanged("__LOGIN_IMPORTED__")
        assertEquals("Login-imported nodes cannot be updated via subscription", toast { app.menu(R.id.sub_update) })
        app.tab(0)
        assertEquals("Failure", toast { app.menu(R.id.sub_update) })
    }

    @Test
    fun migratesLegacyServers() {
        // Nothing is stored under the legacy key yet, so migration reports false.
        assertFalse(AngConfigManager.migrateLegacyConfig(context))
        val legacy = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        legacy.edit().putString("server_list", "${vmess("a", 1)}\n${vmess("b", 2)}").commit()
        // A server already in the default group is kept, as migration appends.
        AngConfigManager.importBatchConfig(vmess("c", 3), "", true)
        lateinit var app: MainActivity
        assertEquals("Servers migrated from the older release", toast { app = start() })
        assertEquals(3, app.rows().size)
        assertFalse(legacy.contains("server_list"))
    }

    private fun login(app: MainActivity, password: String) = toast {
        app.menu(R.id.login)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The dialog's view is the vertical form, email field first and password second.
        val form = shadowOf(dialog).view as ViewGroup
        (form.getChildAt(0) as EditText).setText("me@example.com")
        (form.getChildAt(1) as EditText).setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun signsInAndImportsNodes() {
        // Opening and closing a ServerSocket yields a port that is free for the login server.
        val port = ServerSocket(0).use { it.localPort }
        val nodes = File.createTempFile("nodes", ".txt")
        nodes.writeText("n1|127.0.0.1|1|none||/|/|tcp|x|0\nn2|127.0.0.1|2|none||/|/|tcp|x|0\n")
        val java = System.getProperty("java.home") + "/bin/java"
        // Starts LoginServer.java in its own JVM with port, accepted credentials, uuid and node
        // file.
        val stub = ProcessBuilder(java, "stubs/LoginServer.java", "$port", "me@example.com", "pw", "u", nodes.path).start()
        System.setProperty("ang.login.url", "http://127.0.0.1:$port/login")
        try {
            waitFor { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            val app = start()
            // A wrong password is expected to fail and leave no login recorded.
            assertEquals("Failure", login(app, "wrong"))
            assertFalse(AutoLoginManager.getInstance().hasUserLoggedIn(context))
            assertEquals("Imported 2 configs", login(app, "pw"))
            waitFor { app.binding.groupTabs.childCount == 2 }
            assertEquals(listOf("n1  127.0.0.1:1  ", "n2  127.0.0.1:2  "), app.rows())
            assertFalse(AutoLoginManager.getInstance().shouldAutoLogin(context))
            // Back-dating the last login by a day is expected to make a new activity log in
            // silently again.
            context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
                .putLong("last_login_time", System.currentTimeMillis() - 24 * 3600 * 1000L).commit()
            assertEquals("Imported 2 configs", toast { start() })
            val json = JsonParser.parseString("""{"uuid":"u","nodes":["a|b|c"]}""").asJsonObject
            // A node line with too few fields is expected to make processing fail.
            assertEquals("Failure", toast { app.lifecycleScope.launch(Dispatchers.IO) { app.processNodesTask(json) } })
        } finally {
            stub.destroy()
        }
    }

    @Test
    fun testsAndSortsServers() {
        // Backlog 1 suffices for one connect; the port bound then closed is expected to refuse and
        // test -1.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { open ->
            val closed = ServerSocket(0).use { it.localPort }
            AngConfigManager.importBatchConfig("${vmess("closed", closed)}\n${vmess("open", open.localPort)}", "", true)
            val app = start()
            app.menu(R.id.ping_all)
            // The closed server was imported first, so its row shows -1.
            waitFor { app.rows()[0].endsWith("-1") }
            assertTrue(app.rows()[1].substringAfterLast(" ").toLong() >= 0)
            app.menu(R.id.sort_by_test_results)
            waitFor { app.rows()[0].startsWith("open") }
        }
    }

    @Test
    fun sortPutsFastestFirstThenFailedAndUntested() {
        AngConfigManager.importBatchConfig(listOf("u", "f", "s", "q").joinToString("\n") { vmess(it, 1) }, "", true)
        val servers = AngConfigManager.getServers("")
        // Delays by index: u untested, f failed, s 30 ms, q 10 ms.
        listOf(null, -1L, 30L, 10L).forEachIndexed { i, delay -> servers[i].delay = delay }
        AngConfigManager.saveServers("", servers)
        MainViewModel().sortByTestResults()
        assertEquals(listOf("q", "s", "u", "f"), AngConfigManager.getServers("").map { it.vmess["ps"].asString })
    }

    @Test
    fun listsInstalledApps() {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.sys"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.sys"; nonLocalizedLabel = "Sys"; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        // loadNetworkAppList is suspending, so runBlocking waits for it; single requires exactly
        // one match.
        val app = runBlocking { AppManagerUtil.loadNetworkAppList(context) }.single { it.packageName == "org.example.sys" }
        assertEquals("Sys", app.appName)
        assertTrue(app.isSystemApp)
        assertTrue(AppManagerUtil.getLastUpdateTime(context) >= 0)
    }
}
