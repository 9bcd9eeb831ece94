/*
 * Converts the public sort direction one to one into the native query enum, and the exhaustive
 * when needs no else branch.
 */
@file:JvmName("DittoSortDirectionKt")

package live.ditto

import dittoffi.QuerySortDirection

internal fun querySortDirectionFromSortDirection(direction: DittoSortDirection): QuerySortDirection {
    return when(direction) {
        DittoSortDirection.Ascending -> QuerySortDirection.Ascending
        DittoSortDirection.Descending -> QuerySortDirection.Descending
    }
}
