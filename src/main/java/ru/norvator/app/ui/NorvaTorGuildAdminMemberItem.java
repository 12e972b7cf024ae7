/*
 * Draws one row of a lazily built member list in Compose. For the given index, the member JSON
 * object is read from items and its user object yields the headline through adminName. The
 * secondary line is either a fixed label passed through l10n for the owner or the member's
 * nickname. GuildItem lays these out with action content built from the user and the shared busy,
 * error and edit states. Failing JSON lookups are rethrown unchecked.
 */
package ru.norvator.app.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import org.json.JSONException;
import org.json.JSONObject;

import ru.norvator.app.core.NorvaTorGuildAdminKt;
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot;

public final class NorvaTorGuildAdminMemberItem extends Lambda implements Function4 {
    /**
     * Member objects by position; the cast in invoke needs every element to be a JSONObject.
     */
    final List items;
    final NorvaTorGuildAdminSnapshot data;
    /**
     * Passed on unchanged to every row's actions, so all rows share the same state objects.
     */
    final MutableState busy;
    final MutableState error;
    final MutableState edit;

    public NorvaTorGuildAdminMemberItem(List items, NorvaTorGuildAdminSnapshot data, MutableState busy,
            MutableState error, MutableState edit) {
        super(4);
        this.items = items;
        this.data = data;
        this.busy = busy;
        this.error = error;
        this.edit = edit;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        try {
            ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
            int dirty;
            // Scope's status sits in bit 2 (same) or 4 (changed); if the caller left both clear,
            // composer.changed fills one in. Index uses 16 or 32 the same way.
            if ((changed & 6) == 0) {
                dirty = changed | (composer.changed(scope) ? 4 : 2);
            } else {
                dirty = changed;
            }
            if ((changed & 0x30) == 0) {
                dirty |= composer.changed(index) ? 32 : 16;
            }
            // Nothing changed and the composer may skip this group.
            if ((dirty & 0x93) == 146 && composer.getSkipping()) {
                // With scope and index unchanged, dirty holds 2 and 16; skipping also needs 128
                // from the caller and bit 1 clear, or else the row redraws.
                composer.skipToGroupEnd();
                return;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                        -632812321,
                        dirty,
                        -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
            }
            JSONObject member = (JSONObject) items.get(index);
            composer.startReplaceGroup(1345457835);
            ComposerKt.sourceInformation(composer,
                    "C*156@10493L195,156@10329L359:NorvaTorGuildAdminUi.kt#6rji89");
            // getJSONObject and getString below throw JSONException when user or its id is
            // missing.
            JSONObject user = member.getJSONObject("user");
            String headline = NorvaTorGuildAdminKt.adminName(user);
            String nick;
            // The owner is labelled instead of showing a nickname.
            if (Objects.equals(user.getString("id"), data.getOwnerId())) {
                nick = NorvaTorLocalizationKt.l10n("\u0412\u043b\u0430\u0434\u0435\u043b\u0435\u0446 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
            } else {
                // A missing nick already comes back empty; only the null case below needs mapping,
                // and it ends as an empty string too.
                nick = member.optString("nick");
                // A JSON null comes back as the text "null".
                if ("null".equals(nick)) {
                    nick = null;
                }
                // Reached only through the JSON null case: {"nick": null} becomes null above and
                // then an empty string here.
                if (nick == null) {
                    nick = "";
                }
            }
            NorvaTorGuildAdminUiKt.GuildItem(headline, nick,
                    (Function3) ComposableLambdaKt.rememberComposableLambda(652668743, true,
                            // The Kotlin class gets no Function3.invoke(Object, Object, Object) bridge, so its own invoke is called.
                            (Function3<RowScope, Composer, Integer, Unit>) (row, rowComposer, rowChanged) -> {
                                new GuildMemberRowActions(busy, user, error, edit).invoke(row, rowComposer, rowChanged);
                                return Unit.INSTANCE;
                            },
                            composer, 54),
                    composer, 384);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    // Lets the checked exception pass through unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
