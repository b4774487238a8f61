/*
 * Converts ISO-style UTC timestamps of the form yyyy-MM-dd'T'HH:mm:ss'Z' into 12-hour display
 * strings. Each method parses the text, reformats it through intermediate patterns, and returns
 * null when any parse fails. Parse errors are caught and printed rather than thrown.
 */
package com.solvitec.visitormanagement.helper

import android.annotation.SuppressLint
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TimeStampConverter {


    @SuppressLint("SimpleDateFormat")
    fun convertTimeStamp(timeStamp: String): String? {
        val sourceFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
        sourceFormat.timeZone = TimeZone.getTimeZone("GMT")
        val convertedDate = Date()
        var finalDate: String? = null
        try {
            val date: Date = sourceFormat.parse(timeStamp)
            // Re-format the GMT time in GMT+05:30
            val ddate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
            ddate.timeZone = TimeZone.getTimeZone("GMT+05:30")
            val indianTime = ddate.format(date)
            val indDate: Date = ddate.parse(indianTime)
            // Neither format sets a time zone, so the HH:mm text is parsed and printed in the same
            // default zone and stays unchanged.
            val sourceFormat1 = SimpleDateFormat("HH:mm")
            val parsingFormat = SimpleDateFormat("hh:mm a")
            try {
                // Characters 11 to 16 of the re-formatted text are its HH:mm.
                val date1 = sourceFormat1.parse(indianTime.substring(11, 16))
                println(date1)
                finalDate = parsingFormat.format(date1)
                println(finalDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return finalDate
    }

    @SuppressLint("SimpleDateFormat")
    fun convertTime(timeStamp: String): String? {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // Input shorter than ten characters throws here, before the try block.
        val mGetDate = timeStamp.substring(0,10) // yyyy-MM-dd part
        val mDateFormat= SimpleDateFormat("yyyy-MM-dd",Locale.US)
        val mCalendarDate = SimpleDateFormat("EEE, dd MMM yyyy",Locale.US)
        // No zone is set on this format, so the time is written in the device's default zone. The
        // date part, by contrast, comes straight from the input text.
        val sourceFormat1 = SimpleDateFormat("HH:mm:ss",Locale.US)
        var convertedTime: String? = null
        try {
            val sourceTime = dateFormat.parse(timeStamp)
            val changedTime = sourceFormat1.format(sourceTime)
            val dateS = mDateFormat.parse(mGetDate)
            val dateTimeS = mCalendarDate.format(dateS)
            val sourceFormat2 = SimpleDateFormat("HH:mm",Locale.US)
            val parsingFormat = SimpleDateFormat("hh:mm a",Locale.US)
            try {
                val date1 = sourceFormat2.parse(changedTime)
                val finalTimeConvert = parsingFormat.format(date1)
                convertedTime = "$dateTimeS-$finalTimeConvert"
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return convertedTime
    }
}
