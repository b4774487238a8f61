/*
 * Holds one location's fields; isSelected defaults to false, and only name and isSelected can be
 * reassigned.
 */
package com.solvitec.visitormanagement.locationPassCode

data class NewLocationModel(var name: String,
                       val slug: String,
                       val id: Int,
                       val has_photos: Boolean,
                       val schedule: String?,
                       var isSelected: Boolean = false)
