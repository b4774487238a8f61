/*
 * A single payment entry whose nullable url is loaded as an image.
 */
package com.solvitec.visitormanagement.payFragment

data class PaymentModel(
        var url:String?
)
