/*
 * Response body for the payment request: entry list plus optional bank text.
 */
package com.solvitec.visitormanagement.payFragment

data class PaymentResults (var results: ArrayList<PaymentModel>, var bank_details:String?)
