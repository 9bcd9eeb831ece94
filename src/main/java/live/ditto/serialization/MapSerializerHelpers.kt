/*
 * Reports whether every key is a String; an empty map yields true.
 */
@file:JvmName("MapSerializerKt")

package live.ditto.serialization

public fun validateStringKeyMap(map: Map<*, *>): Boolean =
    map.all { (key, _) ->
        key is String
    }
