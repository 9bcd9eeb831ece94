/*
 * Sort order choices, Ascending or Descending, for query results.
 */
package live.ditto

public enum class DittoSortDirection {
    Ascending,
    Descending
}
