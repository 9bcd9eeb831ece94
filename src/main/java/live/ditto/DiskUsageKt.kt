/*
 * Exposes, under the JVM class name DiskUsageKt, a single function that forwards a possibly null
 * native receiver pointer and an unsigned-byte dynamic array to RustBridge.bridge.
 */
@file:JvmName("DiskUsageKt")

package live.ditto

import dittoffi.DynamicArray

import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.ExperimentalForeignApi
import kotlinx.cinterop.UByteVarOf

import live.ditto.internal.ffi.RustBridge

@ExperimentalForeignApi
public fun bridgeSliceRefUint8ToUnitCall(receiver: CPointer<out CPointed>?, p1: CValue<DynamicArray<UByteVarOf<UByte>>>): Unit = RustBridge.bridge(receiver, p1)
