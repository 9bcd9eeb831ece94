/*
 * Single-method callback, usable as a Java lambda, that receives each DiskUsageItem from
 * DiskUsage.observe.
 */
package live.ditto

public fun interface DiskUsageCallback {
    public fun update(event: DiskUsageItem)
}
