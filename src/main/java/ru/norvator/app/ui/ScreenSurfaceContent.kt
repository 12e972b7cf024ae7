/*
 * Adds a centered brand block below a 96 dp top gap in the caller's column. The private object's
 * invoke is a ColumnScope extension, so it only runs inside a Column's content lambda; the inner
 * Box spans the full width and centers a Column that stacks the pieces top to bottom.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.norvator.app.ui.theme.cardMuted
import ru.norvator.app.ui.theme.lightCard
import ru.norvator.app.ui.theme.mutedText

// Centered brand block: avatar, app name, tagline and a small bar
private object ScreenSurfaceContent {
    @Composable
    operator fun ColumnScope.invoke() {
        Spacer(Modifier.height(96.dp))
        // Full width lets Alignment.Center center the inner column horizontally, whatever
        // alignment the outer column uses.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                AvatarCircle("D", 0xFF6A6EFF, modifier = Modifier.size(112.dp))
                Spacer(Modifier.height(26.dp))
                Text("Discoru", color = lightCard, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(10.dp))
                Text("мобильные сообщества, голос и видео", color = mutedText)
                Spacer(Modifier.height(48.dp))
                // An empty Surface draws the decorative bar: 122 by 6 dp, pill-rounded because the
                // 20 dp corner radius is more than half its height.
                Surface(
                    Modifier.width(122.dp).height(6.dp),
                    RoundedCornerShape(20.dp),
                    color = cardMuted
                ) {}
            }
        }
    }
}
