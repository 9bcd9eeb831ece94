@file:JvmName("OrderByParamKt")

package live.ditto

import dittoffi.COrderByParam
import dittoffi.DynamicArray
import dittoffi.MemScope

import kotlinx.cinterop.cstr

// Copies the params into a native array; the query strings live as long as memScope.
internal fun List<OrderByParam>.toDynamicArray(memScope: MemScope): DynamicArray<COrderByParam> {
    val elementsCount = this.size
    // cstr.ptr allocates in memScope here, so each query pointer is invalid once memScope is
    // freed.
    return with(memScope) {
        DynamicArray.alloc<COrderByParam>(elementsCount) {
            element.query_c_str = this@toDynamicArray[index].query.cstr.ptr
            // The native struct needs its own direction type.
            element.direction = querySortDirectionFromSortDirection(this@toDynamicArray[index].direction)
        }
    }
}
