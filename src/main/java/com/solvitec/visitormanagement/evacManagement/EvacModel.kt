package com.solvitec.visitormanagement.evacManagement

/**
 * One person from guests/evacuate/. currentStatus: 0 unknown, 1 safe, 2 not safe.
 */
class EvacModel {
    var id: Int = 0
    var name: String? = null
    var email: String? = null
    var mobile: String? = null
    var photo: String? = null
    var currentStatus: Int = 0
}
