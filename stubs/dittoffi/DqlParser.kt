// Stand-in for the native core's DQL parser: SELECT, INSERT INTO … DOCUMENTS, UPDATE … SET, DELETE and EVICT,
// with WHERE, ORDER BY, LIMIT and OFFSET where they apply.
package dittoffi

/** A parsed DQL statement on [collection]; [where] is null when the statement has none. */
internal sealed class DqlStatement(val collection: String, val where: Expression?) {
    /** [orderBy]: paths with `true` for descending. */
    class Select(collection: String, where: Expression?, val orderBy: List<Pair<Path, Boolean>>, val limit: Int?, val offset: Int?) :
        DqlStatement(collection, where)

    class Insert(collection: String, val documents: List<Expression>) : DqlStatement(collection, null)

    class Update(collection: String, val assignments: List<Pair<Path, Expression>>, where: Expression?) : DqlStatement(collection, where)

    class Delete(collection: String, where: Expression?) : DqlStatement(collection, where)

    class Evict(collection: String, where: Expression?) : DqlStatement(collection, where)
}

/** Parses one statement of the subset, with an optional trailing `;`. */
internal fun parseDql(text: String): DqlStatement = QueryParser(text).run {
    fun collection() = name("a collection name")
    fun where() = if (accept("where")) expression() else null
    fun <T> list(item: () -> T): List<T> = buildList { do add(item()) while (accept(",")) }
    val statement = when {
        accept("select") -> {
            expect("*")
            expect("from")
            val c = collection()
            val w = where()
            val orderBy = if (accept("order")) expect("by").let { list { path() to (!accept("asc") && accept("desc")) } } else emptyList()
            DqlStatement.Select(c, w, orderBy, if (accept("limit")) count("a LIMIT count") else null, if (accept("offset")) count("an OFFSET count") else null)
        }
        accept("insert") -> {
            expect("into")
            accept("collection")
            val c = collection()
            expect("documents")
            DqlStatement.Insert(c, list { expect("("); expression().also { expect(")") } })
        }
        accept("update") -> {
            val c = collection()
            expect("set")
            DqlStatement.Update(c, list { path() to run { expect("="); expression() } }, where())
        }
        accept("delete") -> expect("from").let { DqlStatement.Delete(collection(), where()) }
        accept("evict") -> expect("from").let { DqlStatement.Evict(collection(), where()) }
        else -> fail("SELECT, INSERT, UPDATE, DELETE or EVICT")
    }
    accept(";")
    end()
    statement
}
