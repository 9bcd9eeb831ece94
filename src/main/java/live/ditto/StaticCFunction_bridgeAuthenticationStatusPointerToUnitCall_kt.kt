/*
 * Provides a C function pointer that native code can call with a receiver pointer and an
 * authentication status pointer. Each call is forwarded to
 * bridgeAuthenticationStatusPointerToUnitCall on that receiver.
 */
package live.ditto

import dittoffi.jvm.dittoffi_authentication_status
import kotlin.reflect.typeOf
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.staticCFunctionImpl

public fun getBridgeAuthenticationStatusPointerToUnitCall_cptr():
    CPointer<CFunction<(
        CPointer<out CPointed>, CPointer<dittoffi_authentication_status>
    ) -> Unit>>
{
    // The return and argument types listed here mirror the signature of
    // native_bridgeAuthenticationStatusPointerToUnitCall and the cast target, in the same order.
    return staticCFunctionImpl(
        function = ::native_bridgeAuthenticationStatusPointerToUnitCall,
                type = typeOf<Unit>(),
    argTypes =
        arrayOf(
            typeOf<
                CPointer<out CPointed>
            >(),
            typeOf<
                CPointer<dittoffi_authentication_status>
            >(),
        )) as CPointer<CFunction<(
        CPointer<out CPointed>, CPointer<dittoffi_authentication_status>
    ) -> Unit>>
}

internal fun native_bridgeAuthenticationStatusPointerToUnitCall(
    receiver: CPointer<out CPointed>, p1: CPointer<dittoffi_authentication_status>
) {
    receiver.bridgeAuthenticationStatusPointerToUnitCall(p1)
}
