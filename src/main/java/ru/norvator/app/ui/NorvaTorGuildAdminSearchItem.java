/*
 * Draws a search box as a lazy list item in Compose. The current text is read from the query
 * state. A change listener built around that same state is remembered across passes and given to
 * OutlinedTextField as its onValueChange, with the field filling the full width and a shared label
 * lambda. Reading query during composition ties this item to the state, so a new value redraws it.
 */
package ru.norvator.app.ui;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.OutlinedTextFieldKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

final class NorvaTorGuildAdminSearchItem extends Lambda implements Function3 {
    /**
     * Read for the shown text and passed to each listener this item builds.
     */
    final MutableState<String> query;

    NorvaTorGuildAdminSearchItem(MutableState<String> query) {
        super(3);
        this.query = query;
    }

    /**
     * Entry point through Function3: unboxes changed, which must be a Number, and delegates.
     */
    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        invoke((LazyItemScope) scope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C153@9958L14,153@9933L119:NorvaTorGuildAdminUi.kt#6rji89");
        // Nothing changed and the composer may skip this group.
        if ((changed & 0x51) == 16 && composer.getSkipping()) {
            // Reached when changed has 16 set and bits 1 and 64 clear; scope is never compared
            // here, so these bits come only from the caller.
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                    -1951542769,
                    changed,
                    -1,
                    "ru.norvator.app.ui.NorvaTorGuildAdminDialog.<anonymous>.<anonymous>.<anonymous> (NorvaTorGuildAdminUi.kt:153)");
        }

        String queryText = query.getValue();
        // Opening a group around the remembered listener keeps its slot at a stable position.
        composer.startReplaceGroup(-1619176229);
        ComposerKt.sourceInformation(composer, "CC(remember):NorvaTorGuildAdminUi.kt#9igjgp");
        boolean queryChanged = composer.changed(query);
        // The change listener is kept until the query state itself changes.
        Object listener = composer.rememberedValue();
        // Composer.Empty marks a slot that has never been written, so the first pass always builds
        // a listener.
        if (queryChanged || listener == Composer.Companion.getEmpty()) {
            listener = new NorvaTorGuildAdminQueryListener(query);
            composer.updateRememberedValue(listener);
        }

        composer.endReplaceGroup();
        OutlinedTextFieldKt.OutlinedTextField(
                queryText,
                (Function1) listener,
                SizeKt.fillMaxWidth(Modifier.Companion, 1.0F),
                false,
                false,
                null,
                ComposableSingletons$NorvaTorGuildAdminUiKt.INSTANCE.getLambda_12$app_release(),
                null,
                null,
                null,
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                false,
                0,
                0,
                null,
                null,
                null,
                composer,
                1573248,
                0,
                0,
                8388536);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
