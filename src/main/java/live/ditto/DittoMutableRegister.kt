package live.ditto

/**
 * Provides the ability to mutate a register nested in a JSON document directly ([value]) or 
 * via a [DittoMutableDocumentPath].
 */
class DittoMutableRegister(
  value: Any?,
  val mutableDocumentPath: DittoMutableDocumentPath
) : DittoRegister(value = value) {
  /**
   * Mutates a register nested in a JSON document.
   *
   * Providing a new `value` will replace the old register's state.
   */
  override var value: Any?
    get() = super.value
    set(newValue) {
      // The document write comes first. The cached value changes only if that write does not
      // throw.
      this.mutableDocumentPath.set(value = DittoRegister(value = newValue))
      super.value = newValue
    }

}
