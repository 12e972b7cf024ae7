/*
 * Drives the guild administration actions straight against a running stub server, without
 * composing any UI. Each action object is built from the API, the guild id and an edit target,
 * then invoked with a token, and the result is checked by re-reading the administration snapshot.
 * Delete, kick and ban actions only fill a shared confirmation state when invoked; the test then
 * runs that confirmation's action with the owner's token, as the dialog would. The second test
 * also checks that a plain member's snapshot and the server both refuse administration.
 */
package ru.norvator.app.ui

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorApiException
import ru.norvator.app.core.NorvaTorLoginResult
import ru.norvator.app.core.NorvaTorRegisterRequest
import ru.norvator.app.core.adminObjects
import ru.norvator.app.core.fetchGuildAdministration
import ru.norvator.app.core.guildBans
import ru.norvator.app.core.setChannelOverwrite
import ru.norvator.app.core.deleteChannelOverwrite
import ru.norvator.app.core.unbanGuildMember
import java.math.BigInteger
import androidx.compose.runtime.mutableStateOf
import ru.norvator.app.core.deleteGuildRole
import ru.norvator.stub.StubServer

/**
 * The administration dialog's actions (the classes its buttons and confirmations run) against the
 * stub server, as the owner and as a member without the permission.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, sdk = [35])
class NorvaTorGuildAdminActionsTest {
    /**
     * One stub server per test instance, started at construction and closed after each test, so
     * every test begins with fresh server state.
     */
    private val stub = StubServer().start()
    private val api = NorvaTorApi()

    @After
    fun stop() = stub.close()

    private suspend fun account(name: String): NorvaTorLoginResult.Success =
        api.register(NorvaTorRegisterRequest("$name@example.org", name, name.replaceFirstChar { it.uppercase() }, "correct horse", "1990-01-01", null, true))

    /**
     * Fetches the guild's administration snapshot as the given user sees it, so checks such as can
     * and canModerate reflect that user's roles.
     */
    private suspend fun snapshot(user: NorvaTorLoginResult.Success, guildId: String) = api.fetchGuildAdministration(user.token, guildId, user.userId)

    @Test
    fun ownerCreatesEditsAndDeletesChannelsRolesAndOverwrites() = runBlocking {
        val owner = account("olga")
        val guildId = api.createGuild(owner.token, "Book club")
        // Builds a save for a new channel whose edit target holds only the type copied from the
        // body; the returned object is then invoked with a token to send it.
        val create = { body: JSONObject -> GuildChannelSave(api, guildId, GuildEdit.Channel(JSONObject().put("type", body.getInt("type"))), body) }
        create(JSONObject().put("name", "Shelf").put("type", 4))(owner.token)
        create(JSONObject().put("name", "news").put("type", 0).put("topic", "Weekly"))(owner.token)
        create(JSONObject().put("name", "Reading room").put("type", 2))(owner.token)
        var data = snapshot(owner, guildId)
        // Reads the captured var data on each call, so once data is reassigned the same lambda
        // looks channels up in the newest snapshot.
        val byName = { name: String -> data.channels.first { it.getString("name") == name } }
        // The category's id becomes the parent_id of the two channels edited next.
        val category = byName("Shelf").getString("id")
        // The editor sends these keys for an existing text and voice channel.
        GuildChannelSave(api, guildId, GuildEdit.Channel(byName("news")), JSONObject().put("name", "news").put("topic", "Daily").put("parent_id", category).put("rate_limit_per_user", 30))(owner.token)
        GuildChannelSave(api, guildId, GuildEdit.Channel(byName("Reading room")), JSONObject().put("name", "Reading room").put("parent_id", category).put("user_limit", 5).put("bitrate", 96_000))(owner.token)
        data = snapshot(owner, guildId)
        // Each listed value must survive the round trip through the server: topic Daily, the
        // category as parent and a rate limit of 30.
        assertEquals(listOf("Daily", category, 30), byName("news").let { listOf(it.getString("topic"), it.getString("parent_id"), it.getInt("rate_limit_per_user")) })
        assertEquals(listOf(category, 5, 96_000), byName("Reading room").let { listOf(it.getString("parent_id"), it.getInt("user_limit"), it.getInt("bitrate")) })

        // Overwrites for the @everyone role and for a member, then reset.
        val news = byName("news").getString("id")
        // Overwrite type 0 targets a role, here the @everyone role whose id is the guild id; allow
        // is empty and deny has only bit 11 set, the value 2048.
        api.setChannelOverwrite(owner.token, news, guildId, 0, BigInteger.ZERO, BigInteger.ONE.shiftLeft(11))
        // Type 1 targets a member: the owner gets the same bit 11 in allow, with nothing denied.
        api.setChannelOverwrite(owner.token, news, owner.userId, 1, BigInteger.ONE.shiftLeft(11), BigInteger.ZERO)
        data = snapshot(owner, guildId)
        assertEquals(setOf(guildId, owner.userId), byName("news").getJSONArray("permission_overwrites").adminObjects().map { it.getString("id") }.toSet())
        api.deleteChannelOverwrite(owner.token, news, guildId)
        data = snapshot(owner, guildId)
        // Deleting by the guild id removes only the @everyone overwrite, and the owner's member
        // overwrite stays.
        assertEquals(listOf(owner.userId), byName("news").getJSONArray("permission_overwrites").adminObjects().map { it.getString("id") })

        // A new role, then the editor's patch of name, colour, hoist, mentionable and permissions.
        GuildRoleSaver(api, guildId, GuildEdit.Role(JSONObject().put("permissions", "0")), JSONObject().put("name", "Readers").put("color", 0).put("permissions", "0"))(owner.token)
        // The new role is found by name, because its id is only known from the server's reply.
        data = snapshot(owner, guildId)
        val role = data.roles.first { it.getString("name") == "Readers" }
        // Editing an existing role reuses the snapshot's role JSON as the edit target; 0xff0000 is
        // sent and read back as the integer 16711680.
        GuildRoleSaver(api, guildId, GuildEdit.Role(role), JSONObject().put("name", "Editors").put("color", 0xff0000).put("hoist", true).put("mentionable", true).put("permissions", "16"))(owner.token)
        data = snapshot(owner, guildId)
        val edited = data.roles.first { it.getString("id") == role.getString("id") }
        assertEquals(listOf("Editors", 0xff0000, true, true, "16"), listOf(edited.getString("name"), edited.getInt("color"), edited.getBoolean("hoist"), edited.getBoolean("mentionable"), edited.getString("permissions")))

        // Delete asks first; the confirmation's action is what the dialog runs.
        val confirm = mutableStateOf<GuildConfirmation?>(null)
        // Invoking the action deletes nothing yet: it only stores a GuildConfirmation in confirm.
        DeleteChannelAction(byName("Reading room"), api, confirm)()
        // Running the stored action with the owner's token performs the delete; the !! fails the
        // test if no confirmation was stored.
        confirm.value!!.action(owner.token)
        // The role is removed by a direct API call rather than through a dialog action.
        api.deleteGuildRole(owner.token, guildId, role.getString("id"))
        data = snapshot(owner, guildId)
        assertFalse(data.channels.any { it.getString("name") == "Reading room" })
        assertFalse(data.roles.any { it.getString("id") == role.getString("id") })
    }

    @Test
    fun ownerModeratesAMemberWhoMayNotAdminister() = runBlocking {
        val owner = account("olga")
        val member = account("max")
        val guildId = api.createGuild(owner.token, "Book club")
        // The new guild's first channel of type 0 serves as the invite target.
        val general = api.fetchGuildChannels(owner.token, guildId).first { it.type == 0 }.id
        // Joins through the full invite link with a trailing slash; the first element of
        // acceptInvite's result is the joined guild's id, as the assertion below checks.
        suspend fun join() = api.acceptInvite(member.token, "https://app.example/invite/${api.createInvite(owner.token, general)}/")
        assertEquals(guildId, join().first)

        // The member's snapshot refuses what the dialog hides from them, and the server agrees.
        val mine = snapshot(member, guildId)
        // The member's snapshot grants none of the permissions checked here, which is what the
        // dialog uses to hide those controls.
        assertFalse(mine.can(4) || mine.can(28) || mine.can(2))
        // The member also may not moderate the owner's member row.
        assertFalse(mine.canModerate(mine.members.first { it.getJSONObject("user").getString("id") == owner.userId }, 1))
        // The save is tried anyway with the member's token, and runCatching keeps the failure for
        // inspection.
        val refused = runCatching { GuildChannelSave(api, guildId, GuildEdit.Channel(JSONObject().put("type", 0)), JSONObject().put("name", "x").put("type", 0))(member.token) }
        // The server must refuse with HTTP 403, carried in a NorvaTorApiException.
        assertEquals(403, (refused.exceptionOrNull() as NorvaTorApiException).statusCode)

        // Here the edit target is an empty JSON object rather than one holding permissions, and
        // the save still creates the role.
        GuildRoleSaver(api, guildId, GuildEdit.Role(JSONObject()), JSONObject().put("name", "Readers").put("color", 0).put("permissions", "0"))(owner.token)
        val role = snapshot(owner, guildId).roles.first { it.getString("name") == "Readers" }
        val editor = GuildEdit.Member(member.userId)
        // Takes a new owner snapshot on each call and returns the member's role ids in the order
        // the server lists them.
        suspend fun roleIds() = snapshot(owner, guildId).members.first { it.getJSONObject("user").getString("id") == member.userId }.getJSONArray("roles").let { a -> (0 until a.length()).map(a::getString) }
        // true adds the role to the member and false takes it away; each change is checked against
        // a fresh snapshot.
        MemberRoleSetter(api, guildId, editor, role, true)(owner.token)
        assertEquals(listOf(role.getString("id")), roleIds())
        MemberRoleSetter(api, guildId, editor, role, false)(owner.token)
        assertEquals(emptyList<String>(), roleIds())

        val data = snapshot(owner, guildId)
        val row = data.members.first { it.getJSONObject("user").getString("id") == member.userId }
        // Unlike the member's view of the owner, the owner may moderate the member for both
        // arguments, 1 and 2.
        assertTrue(data.canModerate(row, 1) && data.canModerate(row, 2))
        val confirm = mutableStateOf<GuildConfirmation?>(null)
        // The kick only stores its confirmation; the next line runs it.
        KickConfirmAction(row, api, guildId, editor, confirm)()
        confirm.value!!.action(owner.token)
        assertFalse(snapshot(owner, guildId).members.any { it.getJSONObject("user").getString("id") == member.userId })

        // Back by invite code, then banned: the bans list shows them until unbanned.
        assertEquals(guildId, api.acceptInvite(member.token, api.createInvite(owner.token, general)).first)
        // The same confirm state is reused: the ban click replaces the earlier kick confirmation,
        // and running it bans the member.
        GuildAdminBlockClick(api, guildId, editor, confirm)()
        confirm.value!!.action(owner.token)
        assertEquals(listOf(member.userId), api.guildBans(owner.token, guildId).map { it.getJSONObject("user").getString("id") })
        // A banned member's invite link no longer works, so join fails.
        assertTrue(runCatching { join() }.isFailure)
        api.unbanGuildMember(owner.token, guildId, member.userId)
        // Unbanning empties the bans list, and the same invite link then works again.
        assertEquals(emptyList<JSONObject>(), api.guildBans(owner.token, guildId))
        assertEquals(guildId, join().first)

        // Leaving runs from the overview's confirmation.
        LeaveGuild(api, guildId)(member.token)
        // Leaving is invoked with the member's token, after which the member's own guild list no
        // longer contains the guild.
        assertFalse(api.fetchGuilds(member.token).any { it.id == guildId })
    }
}
