/*
 * Stand-in for Firebase Realtime Database, which no registry here serves: a small in-memory tree
 * that really stores, queries (orderByChild/equalTo) and removes, with only the members the app calls.
 * Nothing is synchronised with a server.
 */
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    private val root = HashMap<String, Any?>()

    fun getReference(path: String) = DatabaseReference(this, path.split("/").filter { it.isNotEmpty() })

    @Synchronized
    internal fun read(path: List<String>): Any? = path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    internal fun write(path: List<String>, value: Any?) {
        var node: MutableMap<String, Any?> = root
        for (key in path.dropLast(1)) {
            node = node[key] as? MutableMap<String, Any?> ?: HashMap<String, Any?>().also { node[key] = it }
        }
        if (value == null) node.remove(path.last()) else node[path.last()] = value
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val orderKey: String?,
    private val equalValue: Any?
) {
    fun orderByChild(key: String) = Query(database, path, key, equalValue)

    fun equalTo(value: String) = Query(database, path, orderKey, value)

    /** Answers at once with the node, or with its children whose orderByChild child equals the value. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val value = database.read(path)
        // Matches keep HashMap iteration order, unlike Firebase, which sorts query results by the
        // ordered child.
        val matches = if (orderKey == null || value !is Map<*, *>) value
        else value.filterValues { (it as? Map<*, *>)?.get(orderKey) == equalValue }
        listener.onDataChange(DataSnapshot(DatabaseReference(database, path), matches))
    }
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path, null, null) {

    fun child(pathString: String) = DatabaseReference(database, path + pathString.split("/").filter { it.isNotEmpty() })

    /**
     * Stores the object as given and returns nothing, whereas Firebase turns it into fields and
     * returns a Task; here a non-map object exposes no children to reads or queries.
     */
    fun setValue(value: Any?) = database.write(path, value)

    fun removeValue() = database.write(path, null)
}

class DataSnapshot internal constructor(val ref: DatabaseReference, private val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { (key, child) -> DataSnapshot(ref.child(key as String), child) } ?: emptyList()
}

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)

    fun onCancelled(databaseError: DatabaseError)
}

class DatabaseError
