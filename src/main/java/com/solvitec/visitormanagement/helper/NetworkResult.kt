/*
 * Models a network call's outcome as one of three states: loading, success carrying data, or error
 * carrying a Throwable.
 */
package com.solvitec.visitormanagement.helper

sealed class NetworkResult<out T> {

    object loading : NetworkResult<Nothing>()
    data class NetworkSuccess<T>(val data : T): NetworkResult<T>()
    data class NetworkError(val exception: Throwable): NetworkResult<Nothing>()

}
