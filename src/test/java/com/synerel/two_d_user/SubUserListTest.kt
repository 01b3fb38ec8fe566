/*
 * Robolectric tests of MainActivity's sub-user rows. Each test instance launches a fresh activity
 * through Ui and clicks row buttons. It checks row texts, edits and deletes from the popup menu,
 * the intents each button starts, and the toasts that block entry.
 */
package com.synerel.two_d_user

import android.content.Context
import com.synerel.two_d_user.keypad.KeypadActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubUserListTest {

    /**
     * A field initializer, and JUnit makes a new instance per test, so each test starts on the
     * three seeded rows.
     */
    private val activity = Ui.launch()

    @Test
    fun rowsShowIdNameRateAndAmounts() {
        assertEquals(3, Ui.rows(activity).adapter!!.itemCount)
        // Commission and net follow SubUser: 150000 at 10.0% gives 15,000 and 135,000, shown with
        // grouping.
        assertEquals("ID NO: 1001 | Aung Aung | 10.0% | 150,000 | 15,000 | 135,000", Ui.rowText(Ui.row(activity, 0)))
        assertEquals("ID NO: 1002 | Su Su | 12.5% | 82,000 | 10,250 | 71,750", Ui.rowText(Ui.row(activity, 1)))
    }

    private fun chooseFromEditMenu(position: Int, title: String) {
        Ui.click(Ui.row(activity, position), R.id.btnEdit)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Items are found by title, and the listener is called directly through the shadow instead
        // of by clicking the menu.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    @Test
    fun editChangesNameAndRateAndDeleteRemovesTheRow() {
        chooseFromEditMenu(1, "ပြင်ဆင်မည်")
        val dialog = Ui.dialog()!!
        val fields = Ui.editTexts(dialog)
        fields[0].setText("Su Su Lwin")
        fields[1].setText("20")
        Ui.press(dialog, "OK")
        // The new rate of 20 on 82,000 gives 16,400 commission and 65,600 net.
        assertEquals("ID NO: 1002 | Su Su Lwin | 20.0% | 82,000 | 16,400 | 65,600", Ui.rowText(Ui.row(activity, 1)))

        chooseFromEditMenu(0, "ဖျက်မည်")
        // Deleting row 0 moves the edited row up to position 0.
        assertEquals(2, Ui.rows(activity).adapter!!.itemCount)
        assertEquals("ID NO: 1002 | Su Su Lwin | 20.0% | 82,000 | 16,400 | 65,600", Ui.rowText(Ui.row(activity, 0)))
    }

    @Test
    fun addOpensKeypadWithSubUserAndSession() {
        val intent = Ui.open(activity, 1, R.id.btnAdd, KeypadActivity::class.java)
        assertEquals(2, intent.getIntExtra("sub_user_id", 0))
        assertEquals("Su Su", intent.getStringExtra("sub_user_name"))
        assertEquals(7, intent.getIntExtra("parent_user_id", 0))
        assertEquals(1, intent.getIntExtra("session_id", 0))
        assertEquals("12:01 PM", intent.getStringExtra("session_name"))
    }

    @Test
    fun gananAndBaungchaOpenTheirScreensWithTheSubUser() {
        for ((button, screen) in listOf(R.id.btnGanan to CombinedNumbersActivity::class.java, R.id.btnBaungcha to VoucherListActivity::class.java)) {
            val intent = Ui.open(activity, 0, button, screen)
            assertEquals(1, intent.getIntExtra("sub_user_id", 0))
            assertEquals("Aung Aung", intent.getStringExtra("sub_user_name"))
        }
    }

    @Test
    fun akwayOpensRangeSummaryWithBaseDateOnlyWhenOneIsSelected() {
        val withoutDate = Ui.open(activity, 0, R.id.btnAkway, RangeSummaryActivity::class.java)
        assertEquals(1, withoutDate.getIntExtra("sub_user_id", 0))
        assertEquals(7, withoutDate.getIntExtra("user_id", 0))
        // No SELECTED_DATE is stored yet, so the extra is left out and RangeSummaryActivity shows
        // its own default.
        assertEquals(false, withoutDate.hasExtra("base_date"))

        activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putString("SELECTED_DATE", "2026-12-01").commit()
        assertEquals("2026-12-01", Ui.open(activity, 0, R.id.btnAkway, RangeSummaryActivity::class.java).getStringExtra("base_date"))
    }

    @Test
    fun inactiveAccountOrClosedSessionStopsAddAndClipboard() {
        // Each case is (account active to session active) to toast: first an inactive account,
        // then a closed session.
        val cases = listOf(false to true to "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", true to false to "ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ")
        for ((flags, toast) in cases) {
            activity.adapter.updateSession(1, "12:01 PM", isSessionActive = flags.second, isAccountActive = flags.first)
            for (button in listOf(R.id.btnAdd, R.id.btnClipboard)) {
                // Reset so that the toast checked comes from this click and not from the previous
                // case.
                ShadowToast.reset()
                Ui.click(Ui.row(activity, 0), button)
                assertEquals(toast, ShadowToast.getTextOfLatestToast())
                // Both buttons must stop at the toast, with no screen started and no dialog shown.
                assertNull(Ui.nextStarted(activity))
                assertNull(Ui.dialog())
            }
        }
    }
}
