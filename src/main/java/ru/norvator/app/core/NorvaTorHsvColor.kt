/*
 * Holds a color as three float components: hue, saturation and value.
 */
package ru.norvator.app.core

data class NorvaTorHsvColor(val hue: Float, val saturation: Float, val value: Float)
