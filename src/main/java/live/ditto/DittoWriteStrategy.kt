/*
 * Maps each public write strategy onto the matching WriteStrategyRs value of the native FFI layer,
 * one override per constant, so callers pick a strategy without touching the native type.
 */
package live.ditto

import dittoffi.WriteStrategyRs

public enum class DittoWriteStrategy {
    Merge {
        override fun asWriteStrategyRs(): WriteStrategyRs = WriteStrategyRs.Merge
    },
    InsertIfAbsent {
        override fun asWriteStrategyRs(): WriteStrategyRs = WriteStrategyRs.InsertIfAbsent
    },
    InsertDefaultIfAbsent {
        override fun asWriteStrategyRs(): WriteStrategyRs = WriteStrategyRs.InsertDefaultIfAbsent
    },
    UpdateDifferentValues {
        override fun asWriteStrategyRs(): WriteStrategyRs = WriteStrategyRs.UpdateDifferentValues
    };

    abstract fun asWriteStrategyRs(): WriteStrategyRs
}
