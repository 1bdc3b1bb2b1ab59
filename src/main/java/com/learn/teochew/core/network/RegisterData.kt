/*
 * Serializable record of user id, email, username and message; each defaults to an empty string,
 * so absent keys still decode.
 */
package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RegisterData(
    val userId: String = "",
    val email: String = "",
    val username: String = "",
    val message: String = ""
)
