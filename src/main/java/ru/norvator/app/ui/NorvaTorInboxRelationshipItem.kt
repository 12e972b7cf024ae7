/*
 * Draws one relationship row of a lazy list. It takes the relationship at the given index and
 * draws its body inside a rounded surface tinted with the theme's surfaceVariant color, passing
 * the profile and social callbacks through unchanged.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorRelationship

private class NorvaTorInboxRelationshipItem(
    private val items: List<NorvaTorRelationship>,
    private val onProfile: (String) -> Unit,
    private val social: NorvaTorSocialActions,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val relationship = items[index]
        // This surface has no click handler and no seen-based dimming, unlike the message and
        // friend rows.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            NorvaTorInboxRelationshipBody(
                relationship = relationship,
                onProfile = onProfile,
                social = social,
            )
        }
    }
}
