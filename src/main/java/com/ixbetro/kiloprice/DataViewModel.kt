/*
 * Holds the raw text of eight input fields for three calculators and works out results on each
 * read. Every getter parses its inputs, treats text that does not parse as 0, rounds to the
 * nearest whole number and returns that as text. A getter gives "?" when its divisor is zero.
 */
package com.ixbetro.kiloprice

import androidx.lifecycle.ViewModel
import kotlin.math.roundToInt

class DataViewModel: ViewModel() {
    var kgPrice: String = ""
    var kgWeight: String = ""
    var piecePrice: String = ""
    var pieceWeight: String = ""
    var pieceCount: String = ""
    var calsWeight: String = ""
    var calsCount: String = ""
    var calsCals: String = ""

    val kgResult: String get() {
        val price = kgPrice.toDoubleOrNull() ?: 0.0
        val weight = kgWeight.toDoubleOrNull() ?: 0.0
        // Price per 1000 units of weight: price "3.5" and weight "250" give 3.5 / 250 * 1000 =
        // 14.0, shown as "14".
        return if (weight != 0.0) (price / weight * 1000).roundToInt().toString() else "?"
    }

    val pieceResultPrice: String get() {
        val price = piecePrice.toDoubleOrNull() ?: 0.0
        val count = pieceCount.toDoubleOrNull() ?: 0.0
        return if (count != 0.0) (price / count).roundToInt().toString() else "?"
    }

    val pieceResultWeight: String get() {
        val weight = pieceWeight.toDoubleOrNull() ?: 0.0
        val count = pieceCount.toDoubleOrNull() ?: 0.0
        return if (count != 0.0) (weight / count).roundToInt().toString() else "?"
    }

    val calsResultWholeCals: String get() {
        val weight = calsWeight.toDoubleOrNull() ?: 0.0
        val cals = calsCals.toDoubleOrNull() ?: 0.0
        // There is no "?" case because the only divisor is the constant 100: weight 250 at 120 per
        // 100 gives 300.
        return (weight * cals/100).roundToInt().toString()
    }

    val calsResultPieceCals: String get() {
        val weight = calsWeight.toDoubleOrNull() ?: 0.0
        val count = calsCount.toDoubleOrNull() ?: 0.0
        val cals = calsCals.toDoubleOrNull() ?: 0.0
        // The whole calories are split by count, for example 250 * 120 / 4 / 100 = 75.
        return if (count != 0.0) (weight * cals / count / 100).roundToInt().toString() else "?"
    }

    val calsResultPieceWeight: String get() {
        val weight = calsWeight.toDoubleOrNull() ?: 0.0
        val count = calsCount.toDoubleOrNull() ?: 0.0
        return if (count != 0.0) (weight / count).roundToInt().toString() else "?"
    }
}
