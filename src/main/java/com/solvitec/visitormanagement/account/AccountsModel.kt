/*
 * Mutable record holding a name, optional description and header, click value and integer type.
 */
package com.solvitec.visitormanagement.account

data class AccountsModel(var name: String,
                         var desciption: String?,
                         var clickItem:String,
                         var header: String?,
                         var type: Int)
