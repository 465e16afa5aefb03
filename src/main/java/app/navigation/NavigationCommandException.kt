package app.navigation

/** The failure every command reports through throwError: a code such as INVALID_PARAMETERS and a message. */
class NavigationCommandException(val code: String, message: String) : Exception(message)
