/*
 * Models the sign-in choice and the two sign-up roles, each of which carries a string value.
 */
package com.zalrorex.liveboard.pages.authentication

/**
 * Authentication type
 */
sealed interface AuthenticationType {
    data object SignIn : AuthenticationType

    sealed class SignUp(val value: String) : AuthenticationType {
        data object Student : SignUp("student")

        data object Tutor : SignUp("teacher")
    }
}
