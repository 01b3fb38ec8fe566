/*
 * Robolectric tests of clipboard entry from MainActivity's first row, run against a BackendStub
 * server named in the BACKEND_URL preference. Each test pastes text and presses dialog buttons
 * through Ui. It then checks the dialogs, toasts and ClipboardConfirmationActivity intents that
 * follow for closed numbers, brake limits, failing backends and session changes.
 */
package com.synerel.two_d_user

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.synerel.two_d_user.keypad.KeypadActivity
import com.synerel.two_d_user.utils.ParseResult
import com.synerel.two_d_user.utils.ParsedItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.BackendStub
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ClipboardEntryTest {

    /**
     * Formatted with Locale.US as yyyy-MM-dd to key the stub's closed numbers and bets for today.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * Started in a field initializer, so every test instance has its own server; stopBackend stops
     * it after the test.
     */
    private val backend = BackendStub().start()
    private lateinit var activity: MainActivity

    @Before
    fun pointTheAppAtTheBackend() = useBackend(backend.baseUrl)

    @After
    fun stopBackend() = backend.stop()

    private fun useBackend(url: String) {
        // commit writes synchronously, so the URL is in UserPrefs before the activity launches.
        // Calling this again relaunches the activity against a new URL.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            .edit().putString("BACKEND_URL", url).commit()
        activity = Ui.launch()
    }

    /** Opens the clipboard dialog of the first row with [text] on the clipboard and presses PAST. */
    private fun paste(text: String?): AlertDialog {
        if (text != null) Ui.setClipboard(activity, text)
        Ui.click(Ui.row(activity, 0), R.id.btnClipboard)
        return Ui.dialog()!!.also { Ui.press(it, "PAST") }
    }

    /**
     * pressAndWait lets the looper and real time run, for up to ten seconds, until a dialog, a
     * started screen or a toast follows.
     */
    private fun add(dialog: AlertDialog) = Ui.pressAndWait(activity, dialog, "ထည့်မယ်")

    private fun confirmation(): Intent = Ui.nextStarted(activity)!!.also {
        assertEquals(ClipboardConfirmationActivity::class.java.name, it.component!!.className)
    }

    private fun items(intent: Intent) =
        (intent.getSerializableExtra("parse_result") as ParseResult).rawItems.map { "${it.number}=${it.amount}" }

    @Test
    fun pastedBetsReachTheConfirmationScreen() {
        // With full R, 34 R 200 gives 34 and 43 at 200 each, so the total is 500 + 200 + 200 =
        // 900.
        val dialog = paste("12 500\n34 R 200")
        Ui.dialogView(dialog, "မှန်ကန်သော စာကြောင်းများကို သိမ်းဆည်းထားပါသည်။ 'ထည့်မယ်' ကိုနှိပ်၍ ရှေ့ဆက်ပါ။")
        add(dialog)

        val intent = confirmation()
        assertEquals(listOf("12=500", "34=200", "43=200"), items(intent))
        assertEquals(900, (intent.getSerializableExtra("parse_result") as ParseResult).totalAmount)
        assertEquals(1, intent.getIntExtra("sub_user_id", 0))
        assertEquals("Aung Aung", intent.getStringExtra("sub_user_name"))
        assertEquals(7, intent.getIntExtra("parent_user_id", 0))
        assertEquals(1, intent.getIntExtra("session_id", 0))
        assertEquals("12:01 PM", intent.getStringExtra("session_name"))

        val screen = Robolectric.buildActivity(ClipboardConfirmationActivity::class.java, intent).setup().get()
        val shown = shadowOf(screen).contentView as android.widget.TextView
        assertTrue(shown.text.toString(), shown.text.endsWith("12 = 500\n34 = 200\n43 = 200\n\nTotal: 900"))
    }

    @Test
    fun invalidLinesComeBackForCorrection() {
        // hello has no digits, so every line is invalid and pressing add leaves the dialog on its
        // correction message.
        val invalid = paste("hello")
        Ui.dialogView(invalid, "ပြင်ဆင်ပီးထည့်ပါ")
        Ui.press(invalid, "ထည့်မယ်")
        Ui.dialogView(invalid, "မှားယွင်းသော စာကြောင်းများကို ပြင်ဆင်ပီးထည့်ပါ")
        invalid.dismiss()

        // 5 R is the only invalid line, so it alone comes back in the single edit box while 12 and
        // 34 are kept.
        val partly = paste("12 500\n5 R\n34 100")
        Ui.dialogView(partly, "မှန်ကန်သော စာကြောင်းများ(2)ကို သိမ်းဆည်းထားပါသည်။ ကျန်ရှိသော မှားယွင်းစာကြောင်းများကို ပြင်ဆင်ပီးထည့်ပါ။")
        val box = Ui.editTexts(partly).single()
        assertEquals("5 R", box.text.toString())
        box.setText("56 R 300")
        add(partly)
        // The corrected line's items follow the two kept ones: 56 R 300 gives 56 and 65 at 300
        // each.
        assertEquals(listOf("12=500", "34=100", "56=300", "65=300"), items(confirmation()))
    }

    @Test
    fun emptyClipboardAndEmptyListHaveTheirMessages() {
        val dialog = paste(null)
        Ui.dialogView(dialog, "Clipboard မရှိပါ")
        add(dialog)
        assertEquals("စာရင်းမရှိပါ", ShadowToast.getTextOfLatestToast())
        assertEquals(null, Ui.nextStarted(activity))
    }

    @Test
    fun closedNumbersAndClosedFrontDigitsAreHeldBack() {
        // Session 1 for today closes the number 45 and every number whose front digit is 3.
        backend.closedNumbers[today to 1] = listOf("45")
        backend.closedFrontDigits[today to 1] = listOf("3")

        val single = paste("45 100")
        add(single)
        val copyDialog = Ui.dialog()!!
        assertEquals("ပိတ်ဂဏန်းများမရပါ\n45 = 100", Ui.dialogText(copyDialog))
        Ui.press(copyDialog, "COPY")
        assertEquals("45", Ui.clipboardText(activity))
        assertEquals("ကော်ပီယူပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
        assertEquals(null, Ui.nextStarted(activity))
        single.dismiss()

        add(paste("12 100\n34 100\n45 R 200"))
        val takeDialog = Ui.dialog()!!
        // 34 is held by its front digit 3 and 45 by the closed list. 45 R 200 also gives 54 = 200,
        // which is not held and is kept when taking.
        assertEquals("ပိတ်ဂဏန်းများမရပါ\n34 = 100\n45 = 200", Ui.dialogText(takeDialog))
        Ui.press(takeDialog, "ယူမယ်")
        assertEquals(listOf("12=100", "54=200"), items(confirmation()))
    }

    @Test
    fun subUserBrakeComesBeforeAgentBrakeAndItsDialogsChooseTheItems() {
        // The dialog's 100 for 12 is sub-user 1's brake of 300 less the 200 already on 12. The
        // agent brake of 1000 less that 200 would leave 800, so the sub-user brake decides. 34
        // fits the agent's remaining 100 exactly.
        backend.agentBrakes[7] = 1000
        backend.subUserBrakes[1] = 300
        backend.bets += BackendStub.Bet(today, 1, 7, 1, "12", 200)
        backend.bets += BackendStub.Bet(today, 1, 7, 2, "34", 900)

        val choices = mapOf(
            listOf("ကျန်ရှိဘရိတ်") to listOf("34=100"),
            listOf("ကုတ်ပဲယူမယ်", "ဝင်မည်") to listOf("12=100", "34=100"),
            listOf("ကုတ်ပဲယူမယ်", "မဝင်ပါ") to listOf("34=100")
        )
        // Each button sequence ends at the confirmation screen with its own items: the first keeps
        // only 34 = 100, the second also keeps 12 cut to 100, and the third drops 12 again.
        for ((buttons, expected) in choices) {
            add(paste("12 500\n34 100"))
            val brakeDialog = Ui.dialog()!!
            assertEquals("အဆုပ်ပြည့်နေပါပြီ\nဘရိတ် ပြည့်သော နံပါတ်များ မသွင်းရသေးပါ\n\n12  100 ပဲရပါမယ်", Ui.dialogText(brakeDialog))
            for (button in buttons) Ui.press(Ui.dialog()!!, button)
            assertEquals(expected, items(confirmation()))
        }
    }

    @Test
    fun brakeRuleScalesOrStopsOverLimitNumbers() {
        fun check(items: List<ParsedItem>, global: Int, agent: Int, onMode: Boolean, total: Map<String, Int>, user: Map<String, Int>): List<String> {
            var outcome = emptyList<String>()
            // The callback gets the adjusted items, the items without warned numbers, and the
            // warnings, all joined here into one list of strings.
            activity.adapter.checkBrakeLimitsAndProceed(activity, items, global, agent, onMode, total, user) { adjusted, withoutWarned, warnings ->
                outcome = listOf(adjusted, withoutWarned).map { list -> list.joinToString(",") { "${it.number}=${it.amount}" } } + warnings
            }
            return outcome
        }
        // The two bets on 12 total 400, which the brakes act on. 34 has no prior amount in either
        // map.
        val bets = listOf(ParsedItem("12", 300, "12 300"), ParsedItem("12", 100, "12 R 100"), ParsedItem("34", 50, "34 50"))
        val amounts = mapOf("12" to 100)
        // An agent brake of 300 less this user's 100 leaves 200 for 12, scaling 300 and 100 to 150
        // and 50. A global brake of 450 leaves 350, so 262.5 and 87.5 come out as 262 and 87.
        // Everyone's 700 fills an agent brake of 700 and leaves 0.
        val everyone = mapOf("12" to 700)

        // agent (or sub-user) brake before the global one; per-user amounts in "on" mode; over-limit items scaled down
        assertEquals(listOf("12=150,12=50,34=50", "34=50", "12  200 ပဲရပါမယ်"), check(bets, 5000, 300, true, everyone, amounts))
        // everyone's amounts when the mode is off; nothing left for a full number
        assertEquals(listOf("34=50", "34=50", "12  0 ပဲရပါမယ်"), check(bets, 5000, 700, false, everyone, amounts))
        // the global brake when no agent brake is set
        assertEquals(listOf("12=262,12=87,34=50", "34=50", "12  350 ပဲရပါမယ်"), check(bets, 450, 0, true, everyone, amounts))
        // no brake at all
        assertEquals(listOf("12=300,12=100,34=50", "12=300,12=100,34=50"), check(bets, 0, 0, false, everyone, everyone))
    }

    @Test
    fun aBackendThatFailsOrDoesNotAnswerStopsTheEntry() {
        fun entryStops() {
            add(paste("12 500"))
            assertEquals("Timeout - ဘရိတ် စစ်ဆေးမှု မအောင်မြင်ပါ", ShadowToast.getTextOfLatestToast())
            assertEquals(null, Ui.nextStarted(activity))
            Ui.dialog()!!.dismiss()
        }
        backend.closedNumbers[today to 1] = listOf("12")
        // Each page fails alone in turn, and each failure must stop the entry with the timeout
        // toast.
        for (page in listOf("get_brake_limits.php", "get_closed_numbers.php")) {
            backend.failingPages.clear()
            backend.failingPages += page
            entryStops()
        }
        // A socket that is bound but never accepts or answers makes the request time out the same
        // way.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { silent ->
            useBackend("http://127.0.0.1:${silent.localPort}/backend/")
            entryStops()
        }
    }

    @Test
    fun updatedSessionReachesLaterAddsAndClipboardEntries() {
        backend.closedNumbers[today to 2] = listOf("45")
        // The session is changed through the adapter only; the keypad intent and the clipboard
        // intent must both carry session 2.
        activity.adapter.updateSession(2, "4:30 PM", isSessionActive = true, isAccountActive = true)

        val keypad = Ui.open(activity, 0, R.id.btnAdd, KeypadActivity::class.java)
        assertEquals(2, keypad.getIntExtra("session_id", 0))
        assertEquals("4:30 PM", keypad.getStringExtra("session_name"))

        add(paste("12 100\n45 100"))
        Ui.press(Ui.dialog()!!, "ယူမယ်")
        val intent = confirmation()
        assertEquals(listOf("12=100"), items(intent))
        assertEquals(2, intent.getIntExtra("session_id", 0))
        assertEquals("4:30 PM", intent.getStringExtra("session_name"))
    }
}
