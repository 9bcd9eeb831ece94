// Stand-in for the native core's query language: query expressions, their evaluation and the sort order.
package dittoffi

import java.math.BigDecimal
import java.math.BigInteger

/** Query text that can't be parsed. */
internal class QuerySyntaxException(message: String) : Exception(message)

/** A `:name` argument missing from the arguments map. */
internal class MissingArgumentException(val name: String) : Exception("The query argument :$name is missing")

/** A parsed expression. Each evaluation looks up all its `:name` arguments, so evaluating it on an empty document checks them. */
internal class Expression(internal val eval: (Map<String, Any?>, Map<String, Any?>) -> Any?)

/** Parses a whole legacy query or expression. */
internal fun parseExpression(text: String): Expression = QueryParser(text).run { expression().also { end() } }

internal fun Expression.evaluate(document: Map<String, Any?>, args: Map<String, Any?>): Any? = eval(document, args)

internal fun Expression.matches(document: Map<String, Any?>, args: Map<String, Any?>): Boolean = evaluate(document, args) == true

/** These documents sorted by [orderBy] (`true` for descending), then [offset] skipped and at most [limit] (null: all) kept. */
internal fun <T : Map<String, Any?>> List<T>.ordered(orderBy: List<Pair<Path, Boolean>>, offset: Int, limit: Int?): List<T> {
    val found = sortedWith { a, b ->
        orderBy.firstNotNullOfOrNull { (path, desc) ->
            compareForSort(valueAt(a, path), valueAt(b, path)).takeIf { it != 0 }?.let { if (desc) -it else it }
        } ?: 0
    }.drop(offset)
    return if (limit == null) found else found.take(limit)
}

/** A total order (counters and registers by their values): null < booleans < numbers < strings < byte arrays < lists < maps. */
internal fun compareForSort(a: Any?, b: Any?): Int {
    val x = queryValue(a)
    val y = queryValue(b)
    if (rankOf(x) != rankOf(y)) return rankOf(x).compareTo(rankOf(y))
    return when (x) {
        is Boolean -> x.compareTo(y as Boolean)
        is Number -> compareNumbers(x, y as Number)
        is String -> x.compareTo(y as String)
        is ByteArray -> compareLists(x.map { it.toInt() and 0xff }, (y as ByteArray).map { it.toInt() and 0xff })
        is List<*> -> compareLists(x, y as List<*>)
        is Map<*, *> -> compareLists(flatEntries(x), flatEntries(y as Map<*, *>))
        else -> 0
    }
}

private fun rankOf(v: Any?) = when (v) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is String -> 3
    is ByteArray -> 4
    is List<*> -> 5
    is Map<*, *> -> 6
    else -> 7
}

private fun compareLists(a: List<*>, b: List<*>): Int =
    a.zip(b).firstNotNullOfOrNull { (p, q) -> compareForSort(p, q).takeIf { it != 0 } } ?: a.size.compareTo(b.size)

private fun flatEntries(map: Map<*, *>): List<Any?> = map.entries.sortedBy { it.key.toString() }.flatMap { listOf(it.key, it.value) }

private fun decimal(n: Number): BigDecimal? = when (n) {
    is BigDecimal -> n
    is Double, is Float -> if (n.toDouble().isFinite()) BigDecimal(n.toString()) else null
    else -> BigDecimal(n.toString())
}

private fun compareNumbers(a: Number, b: Number): Int {
    val x = decimal(a)
    val y = decimal(b)
    return if (x != null && y != null) x.compareTo(y) else a.toDouble().compareTo(b.toDouble())
}

/** Deep equality: numbers by value, maps, lists and byte arrays by content. */
private fun same(a: Any?, b: Any?): Boolean = when {
    a is Number && b is Number -> compareNumbers(a, b) == 0
    a is ByteArray && b is ByteArray -> a.contentEquals(b)
    a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { same(a[it], b[it]) }
    a is Map<*, *> && b is Map<*, *> -> a.size == b.size && a.all { (k, v) -> b.containsKey(k) && same(v, b[k]) }
    else -> a == b
}

private fun compare(op: String, a: Any?, b: Any?): Boolean = when (op) {
    "==", "=" -> same(a, b)
    "!=" -> !same(a, b)
    else -> a != null && rankOf(a) == rankOf(b) && compareForSort(a, b).let {
        when (op) {
            "<" -> it < 0
            "<=" -> it <= 0
            ">" -> it > 0
            else -> it >= 0
        }
    }
}

/** kind: 'n' number, 's' string, 'i' path or backquoted name (value: [Path]), 'o' symbol, 'e' end. */
private class Token(val kind: Char, val text: String, val value: Any?, val at: Int)

private const val ID = """[\p{L}_][\p{L}\p{N}_]*"""
private val tokenRegex = Regex(
    """\s*(?:(-?\d+(?:\.\d+)?(?:[eE][+-]?\d+)?)|($ID(?:\.$ID|\[\s*\d+\s*]|\['[^']*']|\["[^"]*"])*)|`([^`]*)`""" +
        """|('(?:[^'\\]|\\.)*'|"(?:[^"\\]|\\.)*")|(==|!=|<=|>=|&&|\|\||[=<>!(){}\[\],:;*]))""",
)

private fun tokenize(text: String): List<Token> {
    val tokens = ArrayList<Token>()
    var i = 0
    while (true) {
        val m = tokenRegex.matchAt(text, i) ?: break
        val (number, path, quoted, string, symbol) = m.destructured
        val at = m.range.last + 1 - m.value.trimStart().length
        tokens += when {
            number.isNotEmpty() -> Token('n', number, number(number), at)
            path.isNotEmpty() -> Token('i', path, parsePath(path) ?: throw QuerySyntaxException("Bad field path '$path'"), at)
            m.groups[3] != null -> Token('i', m.value.trim(), listOf(quoted), at)
            string.isNotEmpty() -> Token('s', string, unescape(string), at)
            else -> Token('o', symbol, null, at)
        }
        i = m.range.last + 1
    }
    if (text.substring(i).isNotBlank()) {
        val at = i + text.substring(i).indexOfFirst { !it.isWhitespace() }
        throw QuerySyntaxException("Unexpected character '${text[at]}' at position $at in: $text")
    }
    return tokens + Token('e', "", null, text.length)
}

private fun number(text: String): Number =
    if (text.any { it in ".eE" }) text.toDouble() else text.toIntOrNull() ?: text.toLongOrNull() ?: BigInteger(text)

private fun unescape(quoted: String): String {
    val out = StringBuilder()
    var i = 1
    while (i < quoted.length - 1) {
        val c = quoted[i++]
        if (c != '\\') {
            out.append(c)
            continue
        }
        val e = quoted[i++]
        out.append(
            when (e) {
                'n' -> '\n'
                't' -> '\t'
                'r' -> '\r'
                'b' -> '\b'
                'f' -> '\u000c'
                'u' -> quoted.substring(i, minOf(i + 4, quoted.length - 1)).takeIf { it.length == 4 }?.toIntOrNull(16)?.toChar()
                    ?.also { i += 4 } ?: throw QuerySyntaxException("Bad \\u escape in $quoted")
                else -> e
            },
        )
    }
    return out.toString()
}

private fun constant(value: Any?) = Expression { _, _ -> value }

/** Recursive-descent parser over the query tokens; [DqlStatement]s use it too. */
internal class QueryParser(private val text: String) {
    private val tokens = tokenize(text)
    private var i = 0
    private val peek get() = tokens[i]

    fun fail(expected: String): Nothing = throw QuerySyntaxException(
        "Expected $expected at position ${peek.at} but found ${if (peek.kind == 'e') "the end" else "'${peek.text}'"} in: $text",
    )

    /** Takes the next token when it is the symbol or (case-insensitive) keyword [s]. */
    fun accept(s: String): Boolean = (peek.kind in "oi" && peek.text.equals(s, ignoreCase = true)).also { if (it) i++ }

    fun expect(s: String, what: String = if (s[0].isLetter()) s.uppercase() else "'$s'") {
        if (!accept(s)) fail(what)
    }

    fun end() {
        if (peek.kind != 'e') fail("the end of the query")
    }

    fun path(): Path = (peek.value as? Path)?.also { i++ } ?: fail("a field path")

    /** A plain or backquoted identifier. */
    fun name(what: String): String = ((peek.value as? Path)?.singleOrNull() as? String)?.also { i++ } ?: fail(what)

    /** A non-negative integer literal. */
    fun count(what: String): Int = (peek.value as? Int)?.takeIf { it >= 0 }?.also { i++ } ?: fail(what)

    fun expression(): Expression = binary(::and, "||", "or") { a, b -> a == true || b == true }

    private fun and() = binary(::not, "&&", "and") { a, b -> a == true && b == true }

    private fun binary(next: () -> Expression, op: String, word: String, f: (Any?, Any?) -> Boolean): Expression {
        var left = next()
        while (accept(op) || accept(word)) {
            val l = left
            val r = next()
            left = Expression { d, a -> f(l.eval(d, a), r.eval(d, a)) }
        }
        return left
    }

    private fun not(): Expression =
        if (accept("!") || accept("not")) not().let { e -> Expression { d, a -> e.eval(d, a) != true } } else comparison()

    private fun comparison(): Expression {
        val left = primary()
        // Only these comparison operators are parsed. Ditto's DQL also has operators such as IN;
        // in this stub a word like IN after a value ends the expression, and the statement then
        // fails at end().
        val op = listOf("==", "=", "!=", "<=", ">=", "<", ">").firstOrNull { accept(it) } ?: return left
        val right = primary()
        return Expression { d, a -> compare(op, left.eval(d, a), right.eval(d, a)) }
    }

    private fun primary(): Expression {
        val t = peek
        return when {
            accept("(") -> expression().also { expect(")") }
            accept(":") -> name("an argument name").let { n -> Expression { _, a -> if (a.containsKey(n)) a[n] else throw MissingArgumentException(n) } }
            accept("{") -> items("}") { key().also { expect(":") } to expression() }
                .let { entries -> Expression { d, a -> entries.associate { (k, e) -> k to e.eval(d, a) } } }
            accept("[") -> items("]") { expression() }.let { list -> Expression { d, a -> list.map { it.eval(d, a) } } }
            t.kind == 'n' || t.kind == 's' -> constant(t.value).also { i++ }
            accept("true") -> constant(true)
            accept("false") -> constant(false)
            accept("null") -> constant(null)
            // A name followed by '(' is read as a field path here, so function calls such as DQL's
            // contains(...) fail to parse in this stub.
            t.kind == 'i' -> path().let { p -> Expression { d, _ -> p.fold(d as Any?) { v, k -> queryValue(valueAt(v, listOf(k))) } } }
            else -> fail("a value, field path, :argument or '('")
        }
    }

    private fun key(): String = if (peek.kind == 's') (peek.value as String).also { i++ } else name("an object key")

    private fun <T> items(close: String, item: () -> T): List<T> {
        if (accept(close)) return emptyList()
        val list = arrayListOf(item())
        while (accept(",")) list += item()
        expect(close, "',' or '$close'")
        return list
    }
}
