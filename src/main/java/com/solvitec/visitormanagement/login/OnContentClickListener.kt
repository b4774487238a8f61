/*
 * Callback for a tapped list item, given its model and its position.
 */
package com.solvitec.visitormanagement.login

interface OnContentClickListener<T> {
    fun onContentClickListener(model: T, position: Int)
}
