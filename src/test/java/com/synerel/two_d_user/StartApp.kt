package com.synerel.two_d_user

import android.app.Activity
import android.content.Context
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.BackendStub
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The start (not a test; see the README): MainActivity under Robolectric, created as Android creates it, with the backend
 * stand-in running on 127.0.0.1 over a short book for today and the BACKEND_URL setting pointed at it. It prints the rows.
 * With -Dpaste=TEXT it puts TEXT on the clipboard, opens the first row's clipboard dialog, presses PAST and ထည့်မယ်, then
 * each button named in -Dpress (comma-separated), and prints what shows after each step.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val backend = BackendStub().apply {
            closedNumbers[today to 1] = listOf("45")
            closedFrontDigits[today to 1] = listOf("9")
            globalBrake = 5000
            agentBrakes[7] = 2000
            bets += BackendStub.Bet(today, 1, 7, 1, "12", 1500)
            bets += BackendStub.Bet(today, 1, 7, 2, "12", 800)
        }.start()
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            .edit().putString("BACKEND_URL", backend.baseUrl).commit()

        val activity = Ui.launch()
        println("MainActivity (session 12:01 PM):")
        for (position in 0 until Ui.rows(activity).adapter!!.itemCount) println("  " + Ui.rowText(Ui.row(activity, position)))

        val paste = System.getProperty("paste")
        if (paste != null) {
            Ui.setClipboard(activity, paste)
            Ui.click(Ui.row(activity, 0), R.id.btnClipboard)
            val steps = listOf("PAST", "ထည့်မယ်") + System.getProperty("press", "").split(",").filter { it.isNotBlank() }
            for (button in steps) {
                val dialog = Ui.dialog() ?: break
                if (button == "PAST") Ui.press(dialog, button) else Ui.pressAndWait(activity, dialog, button)
                println("\n[$button]")
                ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
                val started = Ui.nextStarted(activity)
                if (started != null) {
                    @Suppress("UNCHECKED_CAST")
                    val screen = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup().get()
                    println("${screen.javaClass.simpleName}:\n" + (shadowOf(screen).contentView as TextView).text)
                    break
                }
                Ui.dialog()?.let { println("Dialog: " + Ui.screenText(it)) }
            }
        }
        backend.stop()
    }
}
