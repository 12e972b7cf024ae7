/*
 * Builds the Material 3 typography used across the app. A single font family maps four weights
 * onto one font resource. A Typography then applies that family to each text role it sets.
 * Headline styles use Bold, and title and label styles use SemiBold. Body styles leave the weight
 * unset, so they take TextStyle's default unless it is merged with another style.
 */
package ru.norvator.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import ru.norvator.app.R

// IBM Plex Sans — variable font, one resource covers all weights via FontVariation.
@OptIn(ExperimentalTextApi::class)
private val appFont = FontFamily(
    Font(R.font.ibm_plex_sans, FontWeight.Normal,   variationSettings = androidx.compose.ui.text.font.FontVariation.Settings(androidx.compose.ui.text.font.FontVariation.weight(400))),
    Font(R.font.ibm_plex_sans, FontWeight.Medium,   variationSettings = androidx.compose.ui.text.font.FontVariation.Settings(androidx.compose.ui.text.font.FontVariation.weight(500))),
    Font(R.font.ibm_plex_sans, FontWeight.SemiBold, variationSettings = androidx.compose.ui.text.font.FontVariation.Settings(androidx.compose.ui.text.font.FontVariation.weight(600))),
    Font(R.font.ibm_plex_sans, FontWeight.Bold,     variationSettings = androidx.compose.ui.text.font.FontVariation.Settings(androidx.compose.ui.text.font.FontVariation.weight(700))),
)

val discoruTypography = Typography(
    headlineLarge  = TextStyle(fontFamily = appFont, fontWeight = FontWeight.Bold,     fontSize = 32.sp, letterSpacing = (-0.6).sp, lineHeight = 38.sp),
    headlineMedium = TextStyle(fontFamily = appFont, fontWeight = FontWeight.Bold,     fontSize = 28.sp, letterSpacing = (-0.4).sp, lineHeight = 34.sp),
    headlineSmall  = TextStyle(fontFamily = appFont, fontWeight = FontWeight.Bold,     fontSize = 24.sp,                            lineHeight = 30.sp),
    titleLarge     = TextStyle(fontFamily = appFont, fontWeight = FontWeight.SemiBold, fontSize = 20.sp,                            lineHeight = 26.sp),
    titleMedium    = TextStyle(fontFamily = appFont, fontWeight = FontWeight.SemiBold, fontSize = 16.sp,                            lineHeight = 22.sp),
    bodyLarge      = TextStyle(fontFamily = appFont,                                   fontSize = 16.sp,                            lineHeight = 23.sp),
    bodyMedium     = TextStyle(fontFamily = appFont,                                   fontSize = 14.sp,                            lineHeight = 20.sp),
    bodySmall      = TextStyle(fontFamily = appFont,                                   fontSize = 12.sp,                            lineHeight = 17.sp),
    labelLarge     = TextStyle(fontFamily = appFont, fontWeight = FontWeight.SemiBold, fontSize = 14.sp,                            lineHeight = 20.sp),
    labelMedium    = TextStyle(fontFamily = appFont, fontWeight = FontWeight.SemiBold, fontSize = 12.sp,                            lineHeight = 16.sp),
    labelSmall     = TextStyle(fontFamily = appFont, fontWeight = FontWeight.SemiBold, fontSize = 11.sp,                            lineHeight = 14.sp),
)
