package com.solvitec.visitormanagement.helper

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

class NumberFormatter {

    /**
     * Formats the price as money of the space's country, e.g. "1500" with "IN" gives "₹1,500.00".
     * A price that is not a number is returned as it is; a country without a known currency gives
     * the plain number with two decimals.
     */
    fun formattedPrice(price: String?, countryCode: String?): String {
        val amount = price?.trim()?.toDoubleOrNull() ?: return price ?: ""
        val locale = Locale("en", countryCode?.trim()?.uppercase(Locale.ROOT) ?: "")
        val currency = try {
            Currency.getInstance(locale)
        } catch (e: IllegalArgumentException) {
            null
        }
        if (currency == null) {
            val plain = NumberFormat.getNumberInstance(Locale.ENGLISH)
            plain.minimumFractionDigits = 2
            plain.maximumFractionDigits = 2
            return plain.format(amount)
        }
        return NumberFormat.getCurrencyInstance(locale).format(amount)
    }
}
