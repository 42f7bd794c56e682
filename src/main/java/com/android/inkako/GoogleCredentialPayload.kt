/*
 * Bundles a credential's ID token, id, display name, picture URI and phone number as strings.
 */
package com.android.inkako

data class GoogleCredentialPayload(
    val idToken: String,
    val id: String,
    val displayName: String,
    val profilePictureUri: String,
    val phoneNumber: String,
)
