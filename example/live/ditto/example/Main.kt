// Example: a short program that uses the SDK as an application would.
package live.ditto.example

import live.ditto.Ditto
import live.ditto.DittoSortDirection
import live.ditto.java.DefaultJavaDittoDependencies
import java.io.File

/**
 * Opens a store in the directory given as the first argument, writes a few cars, observes them,
 * queries them with DQL and with the legacy API, updates one and closes everything. Run it twice on
 * the same directory and the first run's cars are there too.
 */
fun main(args: Array<String>) {
    val ditto = Ditto(DefaultJavaDittoDependencies(File(args.firstOrNull() ?: "ditto-example")))
    val store = ditto.store
    val cars = store.collection("cars")

    val observer = store.registerObserver("SELECT * FROM cars WHERE year >= :year", mapOf("year" to 2000)) { result ->
        println("observer: ${result.getItems().size} cars from 2000 on")
    }
    val liveQuery = cars.find("make == :make", mapOf("make" to "Ford")).observeLocal { docs, _ ->
        println("live query: ${docs.size} Fords")
    }

    for ((make, model, year) in listOf(Triple("Ford", "Explorer", 2019), Triple("Volvo", "240", 1988))) {
        store.executeBlocking(
            "INSERT INTO cars DOCUMENTS (:car)",
            mapOf("car" to mapOf("make" to make, "model" to model, "year" to year)),
        ).close()
    }
    val beetle = cars.upsert(mapOf("_id" to "beetle", "make" to "VW", "model" to "Beetle", "year" to 1970))

    store.executeBlocking("SELECT * FROM cars WHERE year > :year ORDER BY year DESC", mapOf("year" to 1980)).use { result ->
        result.getItems().forEach { println("DQL row: ${it.jsonString()}") }
    }
    cars.find("year < :year", mapOf("year" to 3000)).sort("make", DittoSortDirection.Ascending).exec().forEach {
        println("legacy row: ${it.get("make").stringValue} ${it.get("model").stringValue} ${it.get("year").intValue}")
    }

    cars.findById(beetle).update { it["year"].set(1971) }
    println("updated: ${cars.findById(beetle).exec()?.get("year")?.intValue}")

    // Give the observers a moment to print the last change before everything closes.
    Thread.sleep(300)
    liveQuery.close()
    observer.close()
    ditto.close()
}
