package live.ditto

/**
 * A single component of a document path, either a string key or an integer.
 */

internal sealed class DocumentPathComponent {
    /**
     * The class is sealed, so a when over components needs no else branch.
     */
    internal class StringComponent(val value: String) : DocumentPathComponent()

    internal class IntComponent(val value: Int) : DocumentPathComponent()
}
