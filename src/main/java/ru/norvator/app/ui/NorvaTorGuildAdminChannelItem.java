/*
 * Draws one row of a lazily built channel list in Compose. For the index it is given, the row's
 * JSON object is taken from items, its name becomes the headline, and channelKind turns its
 * numeric type into the secondary line. The trailing content is built from the snapshot, the busy,
 * error, edit and confirm states, the API client and the channel itself. Only optional lookups are
 * used, so no JSONException arises here.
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

import org.json.JSONObject;

import ru.norvator.app.core.NorvaTorApi;
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot;

public final class NorvaTorGuildAdminChannelItem extends Lambda implements Function4 {
    /**
     * The index comes from the lazy list and must lie inside it, and each element must be a
     * JSONObject.
     */
    final List items;
    final NorvaTorGuildAdminSnapshot data;
    /**
     * These states and the snapshot are handed unchanged to every row's buttons, so all rows share
     * one set of state objects.
     */
    final MutableState busy;
    final MutableState error;
    final MutableState edit;
    final NorvaTorApi api;
    final MutableState confirm;

    public NorvaTorGuildAdminChannelItem(List items, NorvaTorGuildAdminSnapshot data, MutableState busy,
            MutableState error, MutableState edit, NorvaTorApi api, MutableState confirm) {
        super(4);
        this.items = items;
        this.data = data;
        this.busy = busy;
        this.error = error;
        this.edit = edit;
        this.api = api;
        this.confirm = confirm;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // A caller that already knows scope's status passes it in bit 2 or 4; otherwise
        // composer.changed decides. Index follows below at 16 or 32.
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
        JSONObject channel = (JSONObject) items.get(index);
        composer.startReplaceGroup(1342929351);
        ComposerKt.sourceInformation(composer, "C*132@7771L837,132@7697L911:NorvaTorGuildAdminUi.kt#6rji89");
        // optString gives an empty string for a missing name, and optInt gives 0 for a missing
        // type, which channelKind then receives.
        String name = channel.optString("name");
        NorvaTorGuildAdminUiKt.GuildItem(name, NorvaTorGuildAdminUiKt.channelKind(channel.optInt("type")),
                (Function3) ComposableLambdaKt.rememberComposableLambda(-1179713467, true,
                        // The Kotlin class gets no Function3.invoke(Object, Object, Object) bridge, so its own invoke is called.
                        (Function3<RowScope, Composer, Integer, Unit>) (row, rowComposer, rowChanged) -> {
                            // A fresh button object is built on every pass with the current row's
                            // channel.
                            new GuildAdminRowButtons(data, busy, channel, error, edit, api, confirm).invoke(row, rowComposer, rowChanged);
                            return Unit.INSTANCE;
                        },
                        composer, 54),
                composer, 384);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
