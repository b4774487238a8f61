/*
 * Member name, slug and email, each defaulting to empty rather than null.
 */
package com.solvitec.visitormanagement.util

data class MemberModel(
    var name: String = "",
    var slug: String = "",
    var email: String = ""
)
