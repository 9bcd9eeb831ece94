/*
 * Converts connection request authorizations between the native enum and the Kotlin enum. Reading
 * from native throws a fatal error for any value other than Allow or Deny. Going from Kotlin to
 * native is exhaustive over the two cases and cannot fail.
 */
@file:JvmName("DittoConnectionRequestAuthorizationKt")

package live.ditto

import dittoffi.dittoffi_connection_request_authorization

fun dittoffi_connection_request_authorization.fromFfi():
    DittoConnectionRequestAuthorization {
  val authorization: DittoConnectionRequestAuthorization
  when(this) {
    dittoffi_connection_request_authorization.Deny ->
        authorization = DittoConnectionRequestAuthorization.Deny
    dittoffi_connection_request_authorization.Allow ->
        authorization = DittoConnectionRequestAuthorization.Allow
    
    else -> throw DittoError.FatalError(message = "Internal inconsistency, unknown `dittoffi_connection_request_authorization_t` case: ${this}")
  }
  return authorization
}

fun DittoConnectionRequestAuthorization.toFfi():
    dittoffi_connection_request_authorization {
  return when (this) {
    DittoConnectionRequestAuthorization.Deny -> dittoffi_connection_request_authorization.Deny
    DittoConnectionRequestAuthorization.Allow -> dittoffi_connection_request_authorization.Allow
    
  }
}
