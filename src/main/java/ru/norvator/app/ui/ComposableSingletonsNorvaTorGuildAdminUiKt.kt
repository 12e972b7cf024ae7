package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The server administration dialog's fixed labels, shared by its rows and by the Java item
 * classes (which read them as getLambda_N$app_release()).
 */
internal object `ComposableSingletons$NorvaTorGuildAdminUiKt` {
    internal val lambda_5: @Composable RowScope.() -> Unit = { Text(l10n("Создать канал")) }
    internal val lambda_6: @Composable RowScope.() -> Unit = { Text(l10n("Изменить")) }
    internal val lambda_7: @Composable RowScope.() -> Unit = { Text(l10n("Права доступа")) }
    internal val lambda_8: @Composable RowScope.() -> Unit = { DeleteChannelLabel() }
    internal val lambda_9: @Composable RowScope.() -> Unit = { CreateRoleLabel() }
    internal val lambda_10: @Composable RowScope.() -> Unit = { Text(l10n("Изменить")) }
    internal val lambda_11: @Composable RowScope.() -> Unit = { Text(l10n("Удалить")) }
    internal val lambda_12: @Composable () -> Unit = { Text(l10n("Поиск участников")) }
    internal val lambda_13: @Composable RowScope.() -> Unit = { Text(l10n("Подтвердить")) }
    internal val lambda_14: @Composable RowScope.() -> Unit = { Text(l10n("Отмена")) }
    internal val lambda_16: @Composable RowScope.() -> Unit = { RemoveJoinBanLabel() }
}
