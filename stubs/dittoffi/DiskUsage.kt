// Stand-in for the native core's disk usage.
package dittoffi

import dittoffi.jvm.CDitto
import dittoffi.jvm.DiskUsageObserver
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.UByteVar
import kotlinx.cinterop.UByteVarOf

fun ditto_disk_usage(live_ptr: CPointer<CDitto>, path_type: FsComponent): CValue<DynamicArray<UByteVar>> =
    throw NotImplementedError("issue [D]")

fun ditto_register_disk_usage_callback(
    ditto: CPointer<CDitto>,
    component: FsComponent,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    callback: CPointer<CFunction<(CPointer<out CPointed>, CValue<DynamicArray<UByteVarOf<UByte>>>) -> Unit>>,
): CPointer<DiskUsageObserver>? = throw NotImplementedError("issue [D]")

fun ditto_release_disk_usage_callback(observer: CPointer<DiskUsageObserver>): Unit = throw NotImplementedError("issue [D]")
