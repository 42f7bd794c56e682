// Stand-in for Google's sign-in service, which is not rebuilt here: it hands the code the credential of one test
// account for the web client id set in the developer settings.
package com.android.inkako

internal object GoogleSignInStandIn {
    fun credential(webClientId: String): GoogleCredentialPayload = GoogleCredentialPayload(
        idToken = "stand-in-id-token:$webClientId",
        id = "stand-in-test-account",
        displayName = "Test account",
        profilePictureUri = "",
        phoneNumber = "",
    )
}
