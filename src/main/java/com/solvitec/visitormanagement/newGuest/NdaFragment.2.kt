package com.solvitec.visitormanagement.newGuest

/**
 * Private to this file, so only code here can store or read arguments under this key.
 */
private const val ARG_PARAM1 = "param1"
/**
 * Second argument key, with the same file-only visibility.
 */
private const val ARG_PARAM2 = "param2"
