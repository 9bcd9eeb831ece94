/*
 * Holds one sort key, a query string and its DittoSortDirection, as an immutable value.
 */
package live.ditto

data class OrderByParam(
    val query: String,
    val direction: DittoSortDirection
)
