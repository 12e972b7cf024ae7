/*
 * Drives the view model's start, sign-in, registration and password-reset paths under Robolectric
 * against a local stub server, and checks both the UI state and what the session store holds. Each
 * test starts its own stub server and wipes the stored session before and after, so no token
 * carries over between tests. Accounts are put straight into the stub's state, bypassing the app.
 * Sign-in, registration and reset go through the view model: first the stage, then the auth
 * fields, then the action call. await pumps the main looper until the state matches.
 */
package ru.norvator.app.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.norvator.app.NorvaTorApplication
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.norvaTorViewModel
import ru.norvator.stub.StubServer

/**
 * The start and sign-in jobs, through the view model the app hands out, against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = NorvaTorApplication::class)
class NorvaTorStartTest {
    /**
     * Set anew in setUp for every test, so setUp must run before any helper touches it.
     */
    private lateinit var stub: StubServer
    private val app get() = ApplicationProvider.getApplicationContext<NorvaTorApplication>()

    @Before fun setUp() {
        stub = StubServer().start()
        // Cleared before start so a session left by an earlier test is not restored at bootstrap.
        NorvaTorSessionStore(app).clear()
    }

    @After fun tearDown() {
        NorvaTorSessionStore(app).clear()
        // The session is cleared before the server is closed.
        stub.close()
    }

    /** A fresh view model, as the app builds it on start. */
    private fun start(): NorvaTorViewModel {
        // Clearing the store first keeps start() from handing back a view model from an earlier
        // call.
        app.viewModelStore.clear()
        // Every test reads state right after start, so this wait for bootstrapping to end is what
        // makes those reads valid.
        return app.norvaTorViewModel.also { vm -> await(vm) { !it.bootstrapping } }
    }

    private fun await(vm: NorvaTorViewModel, until: (NorvaTorUiState) -> Boolean): NorvaTorUiState {
        // Gives up after 15 seconds; the check then throws IllegalStateException whose message
        // carries the last state.
        val deadline = System.currentTimeMillis() + 15_000
        while (!until(vm.uiState.value)) {
            check(System.currentTimeMillis() < deadline) { "timed out in ${vm.uiState.value}" }
            // Runs the tasks queued on the main looper, then sleeps 10 ms so work on other threads
            // can progress before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return vm.uiState.value
    }

    /**
     * The username is the part of the email before '@', so name@host becomes name; the returned
     * object carries token and user_id, as the last test reads them.
     */
    private fun register(email: String, password: String = "secret-pass") =
        stub.state.register(
            JSONObject().put("email", email).put("username", email.substringBefore('@'))
                .put("global_name", "Ann").put("password", password).put("consent", true),
        )

    /**
     * The stage is set before the fields, so the credentials are typed into the login stage and
     * login() acts on them.
     */
    private fun signIn(vm: NorvaTorViewModel, email: String, password: String) {
        vm.setAuthStage(AuthStage.Login)
        vm.updateAuth { it.copy(email = email, password = password) }
        vm.login()
    }

    @Test fun bootstrapEndsOnTheWelcomeStageAndAStoredSessionTheServerRejectsSignsOut() {
        // A stored session the server no longer knows (401) ends at the sign-in screen, with no error.
        NorvaTorSessionStore(app).save("stale-token", "1")
        val vm = start()
        assertEquals(AuthStage.Welcome, vm.uiState.value.authStage)
        assertNotNull(vm.uiState.value.bootstrap)
        assertNull(vm.uiState.value.startupError)
        // A rejected token is also removed from storage, not only ignored.
        assertNull(NorvaTorSessionStore(app).readToken())
    }

    @Test fun signInWithPasswordOpensTheWorkspaceAndSignOutReturns() {
        register("ann@example.com")
        val vm = start()
        signIn(vm, "ann@example.com", "secret-pass")
        assertEquals("ann", await(vm) { it.currentUser != null }.currentUser!!.username)
        // On sign-in the signed-in user's id is saved in the store alongside the token.
        assertEquals(vm.uiState.value.currentUser!!.id, NorvaTorSessionStore(app).readUserId())

        vm.logout()
        // Asserted without await, so logout must clear the user and the token before it returns.
        assertNull(vm.uiState.value.currentUser)
        assertNull(NorvaTorSessionStore(app).readToken())
    }

    @Test fun wrongPasswordShowsTheServersErrorAndEmptyFieldsAreRefused() {
        register("ann@example.com")
        val vm = start()
        signIn(vm, "ann@example.com", "")
        // No wait here: an empty field is refused at once, without a server call.
        assertEquals("Enter email and password.", vm.uiState.value.authError)
        signIn(vm, "ann@example.com", "wrong-pass")
        // The text comes from the stub's response; the wait needs both the error and isWorking
        // back to false.
        assertEquals("Login or password is invalid", await(vm) { it.authError != null && !it.isWorking }.authError)
        assertNull(vm.uiState.value.currentUser)
    }

    @Test fun totpSecondFactorCompletesTheSignIn() {
        register("ann@example.com")
        // enableTotp returns the secret that the stub later turns into a valid code.
        val secret = stub.enableTotp("ann@example.com")
        val vm = start()
        signIn(vm, "ann@example.com", "secret-pass")
        // A password sign-in for a TOTP account leaves a pending MFA ticket and moves to the Totp
        // stage instead of signing in.
        assertEquals(AuthStage.Totp, await(vm) { it.pendingMfaTicket != null }.authStage)
        vm.updateAuth { it.copy(totpCode = stub.totpCode(secret)) }
        vm.submitTotp()
        assertEquals("ann", await(vm) { it.currentUser != null }.currentUser!!.username)
    }

    @Test fun registerInTwoStepsSignsIn() {
        val vm = start()
        vm.setAuthStage(AuthStage.RegisterContact)
        vm.updateAuth { it.copy(email = "bob@example.com") }
        vm.setAuthStage(AuthStage.RegisterProfile)
        vm.updateAuth {
            it.copy(username = "bob", displayName = "Bob", password = "secret-pass", dateOfBirth = "2000-01-01")
        }
        vm.register()
        // register() is refused at once while consent is unset; setting consent on the next line
        // lets the same call succeed.
        assertEquals(l10n("Примите условия использования и политику конфиденциальности."), vm.uiState.value.authError)
        vm.updateAuth { it.copy(consent = true) }
        vm.register()
        assertEquals("Bob", await(vm) { it.currentUser != null }.currentUser!!.displayName)
    }

    @Test fun passwordResetIsRequestedForTheTypedEmail() {
        register("ann@example.com")
        val vm = start()
        vm.setAuthStage(AuthStage.Login)
        // The email is emptied first so that the first request is refused without a call.
        vm.updateAuth { it.copy(email = "") }
        vm.requestPasswordReset()
        assertEquals(l10n("Введите email, чтобы сбросить пароль."), vm.uiState.value.authError)
        vm.updateAuth { it.copy(email = "ann@example.com") }
        vm.requestPasswordReset()
        val state = await(vm) { !it.isWorking && it.authError != null }
        // The success notice arrives through the authError field, once work has ended.
        assertEquals(l10n("Письмо для сброса пароля отправлено."), state.authError)
    }

    @Test fun aSavedSessionIsRestoredAtStart() {
        val session = register("ann@example.com")
        // The stub-issued token and user id are stored before start, so bootstrap signs in with no
        // login call.
        NorvaTorSessionStore(app).save(session.getString("token"), session.getString("user_id"))
        val vm = start()
        assertEquals("ann", vm.uiState.value.currentUser?.username)
    }
}
