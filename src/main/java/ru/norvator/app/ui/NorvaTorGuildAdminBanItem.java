/*
 * Draws one row of a lazily built ban list in Compose. The list calls invoke with an item scope
 * and an index. The row's JSON object is taken from items: its user object gives the headline
 * through adminName and its reason gives the secondary line. GuildItem lays these out with unban
 * button content at the end, built from the busy and confirm states, API client and guild id
 * captured at construction. JSON lookups that fail are rethrown unchecked.
 */
package ru.norvator.app.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import org.json.JSONException;
import org.json.JSONObject;

import ru.norvator.app.core.NorvaTorApi;
import ru.norvator.app.core.NorvaTorGuildAdminKt;

public final class NorvaTorGuildAdminBanItem extends Lambda implements Function4 {
    /**
     * Each element must be a JSONObject; an index outside the list throws.
     */
    final List items;
    /**
     * busy, confirm, api and guildId are only forwarded to every row's unban button, so all rows
     * share the same objects.
     */
    final MutableState busy;
    final NorvaTorApi api;
    final String guildId;
    final MutableState confirm;

    public NorvaTorGuildAdminBanItem(List items, MutableState busy, NorvaTorApi api, String guildId,
            MutableState confirm) {
        super(4);
        this.items = items;
        this.busy = busy;
        this.api = api;
        this.guildId = guildId;
        this.confirm = confirm;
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
            // Bits 2 and 4 say whether scope is unchanged or changed, and they are computed only
            // if the caller left them unset; e.g. changed 0 with a new scope gives dirty 4.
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
                // Reached only when dirty has 2, 16 and 128 set and bit 1 clear, and 128 can only
                // come from the caller's changed; a changed scope leaves 4 instead of 2, so the
                // row redraws.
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
            JSONObject ban = (JSONObject) items.get(index);
            composer.startReplaceGroup(1346290061);
            ComposerKt.sourceInformation(composer,
                    "C*166@11254L333,166@11163L424:NorvaTorGuildAdminUi.kt#6rji89");
            // Throws JSONException when user is missing or not an object.
            JSONObject user = ban.getJSONObject("user");
            String headline = NorvaTorGuildAdminKt.adminName(user);
            // A missing reason already yields an empty string, so {"reason": null} is the case
            // that reaches the null branch, and it too shows as an empty line.
            String reason = ban.optString("reason");
            // A JSON null comes back as the text "null".
            if ("null".equals(reason)) {
                reason = null;
            }
            NorvaTorGuildAdminUiKt.GuildItem(headline, reason == null ? "" : reason,
                    (Function3) ComposableLambdaKt.rememberComposableLambda(-578623800, true,
                            // The Kotlin class gets no Function3.invoke(Object, Object, Object) bridge, so its own invoke is called.
                            (Function3<RowScope, Composer, Integer, Unit>) (row, rowComposer, rowChanged) -> {
                                new UnbanButtonContent(busy, user, api, guildId, confirm).invoke(row, rowComposer, rowChanged);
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
        // The cast to T is unchecked and erased, so the original exception object leaves as is;
        // the return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
