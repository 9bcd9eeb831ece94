package live.ditto

internal object DocumentPathSanitizer {
    // Allows only letters, digits and underscores, with no leading digit
    private val unquotedAcceptableKeyRegex: Regex = Regex("^[A-Za-z_][A-Za-z0-9_]*\$")

    /**
     * For example, "name" gives ".name" and "my-key" gives "['my-key']"; isInitial drops the dot.
     */
    fun sanitizeStringKey(key: String, isInitial: Boolean = false): String {
        if (unquotedAcceptableKeyRegex.matches(key)) {
            return if (isInitial) key else ".$key"
        } else {
            return "['$key']"
        }
    }
}
