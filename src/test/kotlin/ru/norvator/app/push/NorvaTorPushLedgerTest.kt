/*
 * Checks the push ledger's duplicate and session rules under Robolectric: a message claim succeeds
 * once, acknowledging up to an id silences that id and lower ones in the channel, and a claim made
 * through a session that no longer matches the stored sign-in is refused. Each step relies on
 * state left by the one before it, so the assertions must keep this order. The @After hook clears
 * the stored session so the next test starts signed out.
 */
package ru.norvator.app.push

import android.content.Context
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.norvator.app.core.NorvaTorSessionStore

@RunWith(RobolectricTestRunner::class)
class NorvaTorPushLedgerTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun signOut() {
        NorvaTorSessionStore(context).clear()
    }

    @Test
    fun aMessageNotifiesOnceOnlyWhileUnreadAndOnlyForItsSession() {
        NorvaTorSessionStore(context).save("token-a", "10")
        // The !! asserts that a session exists once a token and user id have been saved.
        val session = NorvaTorPushSession.current(context)!!
        assertTrue(NorvaTorPushLedger.claimMessage(context, session, "5", "100"))
        assertFalse(NorvaTorPushLedger.claimMessage(context, session, "5", "100"))

        // Read up to 120: older and equal ids stay quiet, newer ones notify.
        NorvaTorPushLedger.acknowledge(context, "5", "120")
        assertFalse(NorvaTorPushLedger.claimMessage(context, session, "5", "110"))
        assertFalse(NorvaTorPushLedger.claimMessage(context, session, "5", "120"))
        assertTrue(NorvaTorPushLedger.claimMessage(context, session, "5", "121"))

        // Another account neither sees these claims nor may write with the old session.
        NorvaTorSessionStore(context).save("token-b", "11")
        // The session object from token-a is still held after token-b was saved, and its claim for
        // a new id is refused.
        assertFalse(NorvaTorPushLedger.claimMessage(context, session, "5", "130"))
        assertTrue(NorvaTorPushLedger.claimMessage(context, NorvaTorPushSession.current(context)!!, "5", "100"))
    }
}
