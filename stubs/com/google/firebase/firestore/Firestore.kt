// Stand-in for Firebase Firestore (not served by any registry here): a small in-memory replacement
// holding only the members this app calls. One store per FirebaseApp; writes apply synchronously,
// results are real play-services Tasks, snapshot callbacks are posted to the main looper.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.util.Date
import java.util.IdentityHashMap
import kotlin.random.Random

internal typealias Fields = Map<String, Any?>
internal typealias Doc = Pair<String, Fields> // full document path to its fields

class FirebaseFirestore private constructor() {
    private val docs = HashMap<String, Fields>()
    private val listeners = ArrayList<QueryListener>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    /** Applies all writes at once, or none when one fails (update of a missing document). */
    internal fun commit(writes: List<Write>): Task<Void> {
        // Writes are applied to memory and the returned Task is already complete, unlike
        // Firestore, whose write Task completes only once the backend has accepted the write.
        synchronized(this) {
            val now = Timestamp(Date(System.currentTimeMillis()))
            val staged = LinkedHashMap<String, Fields?>()
            for (w in writes) {
                val current = if (staged.containsKey(w.path)) staged[w.path] else docs[w.path]
                try {
                    staged[w.path] = w.transform(current, now)
                } catch (e: FirebaseFirestoreException) {
                    return Tasks.forException(e)
                }
            }
            for ((path, fields) in staged) {
                if (fields == null) docs.remove(path) else docs[path] = fields
            }
            for (l in listeners) l.refresh(initial = false)
        }
        return Tasks.forResult<Void>(null)
    }

    internal fun read(path: String): Fields? = synchronized(this) { docs[path] }

    internal fun runQuery(query: Query): List<Doc> = synchronized(this) {
        val inCollection = docs.entries
            .filter { it.key.substringBeforeLast('/', "") == query.collectionPath }
            .map { it.key to it.value }
        query.select(inCollection)
    }

    internal fun listen(query: Query, callback: EventListener<QuerySnapshot>): ListenerRegistration =
        synchronized(this) {
            QueryListener(query, callback).also { listeners.add(it); it.refresh(initial = true) }
        }

    private inner class QueryListener(
        val query: Query,
        val callback: EventListener<QuerySnapshot>
    ) : ListenerRegistration {
        @Volatile private var active = true
        private var last: List<Doc> = emptyList()

        /** Called with the store locked; posts a snapshot when the result changed. */
        fun refresh(initial: Boolean) {
            val result = runQuery(query)
            val before = last.toMap()
            val after = result.toMap()
            val changes = ArrayList<DocumentChange>()
            for ((path, fields) in last) if (path !in after) {
                changes.add(DocumentChange(DocumentChange.Type.REMOVED, queryDoc(path, fields)))
            }
            for ((path, fields) in result) {
                val old = before[path]
                when {
                    old == null -> changes.add(DocumentChange(DocumentChange.Type.ADDED, queryDoc(path, fields)))
                    !valueEquals(old, fields) ->
                        changes.add(DocumentChange(DocumentChange.Type.MODIFIED, queryDoc(path, fields)))
                }
            }
            if (!initial && changes.isEmpty()) return
            last = result
            val snapshot = QuerySnapshot(result.map { queryDoc(it.first, it.second) }, changes)
            mainHandler.post { if (active) callback.onEvent(snapshot, null) }
        }

        override fun remove() {
            active = false
            synchronized(this@FirebaseFirestore) { listeners.remove(this) }
        }
    }

    internal fun queryDoc(path: String, fields: Fields) = QueryDocumentSnapshot(DocumentReference(this, path), fields)

    companion object {
        // Keyed by identity: FirebaseApp.equals compares names, and each test gets a new app.
        private val instances = IdentityHashMap<FirebaseApp, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore {
            val app = FirebaseApp.getInstance()
            return synchronized(instances) { instances.getOrPut(app) { FirebaseFirestore() } }
        }
    }
}

/** One document write: maps the current fields (null = missing) to the new ones (null = delete). */
internal class Write(val path: String, val transform: (Fields?, Timestamp) -> Fields?)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    /**
     * Holds only NOT_FOUND, unlike Firestore's Code enum, which has many more values such as
     * PERMISSION_DENIED and UNAVAILABLE.
     */
    enum class Code { NOT_FOUND }
}

class SetOptions private constructor(internal val isMerge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Fields) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limitCount: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun copy(
        filters: List<(Fields) -> Boolean> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        limitCount: Long? = this.limitCount
    ) = Query(firestore, collectionPath, filters, orders, limitCount)

    /**
     * The field name is matched as one literal key, so "a.b" never reaches field b inside map a,
     * unlike Firestore, where a field string is a dotted path into nested maps.
     */
    private fun where(field: String, test: (Any?) -> Boolean) =
        copy(filters = filters + { fields: Fields -> fields.containsKey(field) && test(fields[field]) })

    fun whereEqualTo(field: String, value: Any?): Query {
        val expected = encode(value)
        return where(field) { valueEquals(it, expected) }
    }

    fun whereLessThan(field: String, value: Any): Query {
        val bound = encode(value)
        return where(field) { it != null && typeRank(it) == typeRank(bound) && compareFieldValues(it, bound) < 0 }
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val element = encode(value)
        return where(field) { list -> list is List<*> && list.any { valueEquals(it, element) } }
    }

    fun orderBy(field: String, direction: Direction): Query = copy(orders = orders + (field to direction))

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return copy(limitCount = limit)
    }

    /**
     * The Task is already complete when returned and reads only this in-memory store, unlike
     * Firestore, which reads from the server or the local cache asynchronously.
     */
    fun get(): Task<QuerySnapshot> {
        val result = firestore.runQuery(this)
        val documents = result.map { firestore.queryDoc(it.first, it.second) }
        return Tasks.forResult(QuerySnapshot(documents, documents.map { DocumentChange(DocumentChange.Type.ADDED, it) }))
    }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen(this, listener)

    /** Filters, sorts (orderBy fields, then document id) and limits the documents of the collection. */
    internal fun select(candidates: List<Doc>): List<Doc> {
        val sorted = candidates
            .filter { (_, fields) -> filters.all { it(fields) } && orders.all { fields.containsKey(it.first) } }
            .sortedWith(Comparator { a, b ->
                for ((field, direction) in orders) {
                    val c = compareFieldValues(a.second[field], b.second[field])
                    if (c != 0) return@Comparator if (direction == Direction.DESCENDING) -c else c
                }
                val c = a.first.compareTo(b.first)
                if (orders.lastOrNull()?.second == Direction.DESCENDING) -c else c
            })
        return limitCount?.let { sorted.take(minOf(it, Int.MAX_VALUE.toLong()).toInt()) } ?: sorted
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {

    fun document(documentPath: String): DocumentReference {
        // Only emptiness is checked, unlike Firestore, which rejects a path that leaves an odd
        // segment count; document("a/b") here gives id "b" under "$collectionPath/a" instead of
        // throwing.
        require(documentPath.isNotEmpty()) { "Provided document path must not be empty." }
        return DocumentReference(firestore, "$collectionPath/$documentPath")
    }

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val id = (1..20).map { AUTO_ID_CHARS[Random.nextInt(AUTO_ID_CHARS.length)] }.joinToString("")
        val ref = document(id)
        val written = ref.set(data)
        return if (written.isSuccessful) Tasks.forResult(ref) else Tasks.forException(written.exception!!)
    }

    private companion object {
        const val AUTO_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    internal val fullPath: String
) {
    val id: String get() = fullPath.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, "$fullPath/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(fullPath)))

    fun set(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(setWrite(data, merge = false)))

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        firestore.commit(listOf(setWrite(data, options.isMerge)))

    fun update(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(updateWrite(data)))

    fun delete(): Task<Void> = firestore.commit(listOf(deleteWrite()))

    internal fun deleteWrite() = Write(fullPath) { _, _ -> null }

    private fun setWrite(data: Map<String, Any?>, merge: Boolean): Write {
        // Only top-level values are checked: a FieldValue.delete() inside a nested map passes, and
        // mergeInto drops that key, where Firestore's set() without merge throws.
        if (!merge) require(data.values.none { it === DeleteValue }) {
            "FieldValue.delete() can only be used with update() and set() with SetOptions.merge()"
        }
        return Write(fullPath) { current, now ->
            HashMap(if (merge) current.orEmpty() else emptyMap()).also { mergeInto(it, data, now) }
        }
    }

    private fun updateWrite(data: Map<String, Any?>) = Write(fullPath) { current, now ->
        if (current == null) {
            throw FirebaseFirestoreException("No document to update: $fullPath", FirebaseFirestoreException.Code.NOT_FOUND)
        }
        HashMap(current).also { fields ->
            for ((key, value) in data) {
                if (value === DeleteValue) fields.remove(key) else fields[key] = resolve(value, fields[key], now)
            }
        }
    }

    override fun equals(other: Any?) =
        other is DocumentReference && other.firestore === firestore && other.fullPath == fullPath

    override fun hashCode() = fullPath.hashCode()
}

/**
 * Offers only delete() and commit(), unlike Firestore's WriteBatch, which also has set() and
 * update().
 */
class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<Write>()
    private var committed = false

    fun delete(documentRef: DocumentReference): WriteBatch {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        writes.add(documentRef.deleteWrite())
        return this
    }

    fun commit(): Task<Void> {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        committed = true
        return firestore.commit(writes.toList())
    }
}

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    fields: Fields?
) {
    private val fields: Fields? = fields?.let { copyValue(it) as Fields }

    val id: String get() = reference.id

    @Suppress("UNCHECKED_CAST")
    open val data: Map<String, Any>? get() = fields?.let { copyValue(it) as Map<String, Any> }

    fun exists(): Boolean = fields != null

    operator fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getTimestamp(field: String): Timestamp? = typed(field)

    private inline fun <reified T : Any> typed(field: String): T? = when (val value = get(field)) {
        null -> null
        is T -> value
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Fields) :
    DocumentSnapshot(reference, fields) {
    override val data: Map<String, Any> get() = super.data!!
}

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class QuerySnapshot internal constructor(
    private val results: List<QueryDocumentSnapshot>,
    val documentChanges: List<DocumentChange>
) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = results.toList()
    val isEmpty: Boolean get() = results.isEmpty()
    fun size(): Int = results.size
    override fun iterator(): Iterator<QueryDocumentSnapshot> = results.iterator()
}

/** Sentinels resolved at write time against the field's current value. */
abstract class FieldValue internal constructor() {
    internal abstract fun resolve(current: Any?, now: Timestamp): Any?

    companion object {
        @JvmStatic
        fun delete(): FieldValue = DeleteValue

        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestampValue

        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = ArrayUnionValue(elements.map { encode(it) })

        @JvmStatic
        fun arrayRemove(vararg elements: Any): FieldValue = ArrayRemoveValue(elements.map { encode(it) })
    }
}

private object DeleteValue : FieldValue() {
    override fun resolve(current: Any?, now: Timestamp): Any? = throw IllegalArgumentException(
        "FieldValue.delete() can only be used with update() and set() with SetOptions.merge()"
    )
}

private object ServerTimestampValue : FieldValue() {
    /**
     * Resolves at once to the device clock at commit time, unlike Firestore, which writes the
     * server's time and by default reads the field as null until the write is acknowledged.
     */
    override fun resolve(current: Any?, now: Timestamp): Any? = now
}

private class ArrayUnionValue(val elements: List<Any?>) : FieldValue() {
    override fun resolve(current: Any?, now: Timestamp): Any? {
        val result = ArrayList((current as? List<*>).orEmpty())
        for (e in elements) if (result.none { valueEquals(it, e) }) result.add(e)
        return result
    }
}

private class ArrayRemoveValue(val elements: List<Any?>) : FieldValue() {
    override fun resolve(current: Any?, now: Timestamp): Any? =
        ArrayList((current as? List<*>).orEmpty().filter { c -> elements.none { valueEquals(c, it) } })
}

/** set-merge semantics: delete removes, nested maps merge, sentinels resolve, other values replace. */
private fun mergeInto(target: HashMap<String, Any?>, data: Map<*, *>, now: Timestamp) {
    for ((k, value) in data) {
        val key = k.toString()
        when (value) {
            DeleteValue -> target.remove(key)
            is Map<*, *> -> target[key] = HashMap<String, Any?>().also { nested ->
                (target[key] as? Map<*, *>)?.forEach { (nk, nv) -> nested[nk.toString()] = nv }
                mergeInto(nested, value, now)
            }
            else -> target[key] = resolve(value, target[key], now)
        }
    }
}

private fun resolve(value: Any?, current: Any?, now: Timestamp): Any? =
    if (value is FieldValue) value.resolve(current, now) else encode(value, now)

/** Stored form: Int/Short/Byte as Long, Float as Double, Date as Timestamp, lists and maps copied. */
private fun encode(value: Any?, now: Timestamp? = null): Any? = when (value) {
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is FieldValue -> value.resolve(null, now ?: Timestamp(Date(System.currentTimeMillis())))
    is Map<*, *> -> HashMap<String, Any?>().also { m -> value.forEach { (k, v) -> m[k.toString()] = encode(v, now) } }
    is Collection<*> -> value.mapTo(ArrayList()) { encode(it, now) }
    is Array<*> -> value.mapTo(ArrayList()) { encode(it, now) }
    else -> value
}

private fun copyValue(value: Any?): Any? = when (value) {
    is Map<*, *> -> HashMap<String, Any?>().also { m -> value.forEach { (k, v) -> m[k.toString()] = copyValue(v) } }
    is List<*> -> value.mapTo(ArrayList()) { copyValue(it) }
    else -> value
}

/** Firestore's order across types: null, booleans, numbers, timestamps, strings, references, arrays, maps. */
private fun typeRank(value: Any?): Int = when (value) {
    // Bytes, GeoPoints and every other type fall to rank 8, after maps, and NaN ranks as a plain
    // number, whereas Firestore puts bytes before references, GeoPoints before arrays and NaN
    // before every other number.
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is DocumentReference -> 5
    is List<*> -> 6
    is Map<*, *> -> 7
    else -> 8
}

private fun compareFieldValues(a: Any?, b: Any?): Int {
    val byType = typeRank(a).compareTo(typeRank(b))
    if (byType != 0) return byType
    // Two maps always compare as equal here through the else branch, unlike Firestore, which
    // orders maps by their keys and values.
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Number -> compareNumbers(a, b as Number)
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is DocumentReference -> a.fullPath.compareTo((b as DocumentReference).fullPath)
        is List<*> -> {
            val other = b as List<*>
            for (i in 0 until minOf(a.size, other.size)) {
                val c = compareFieldValues(a[i], other[i])
                if (c != 0) return c
            }
            a.size.compareTo(other.size)
        }
        else -> 0
    }
}

private fun compareNumbers(a: Number, b: Number): Int {
    val integral = { n: Number -> n is Long || n is Int || n is Short || n is Byte }
    return if (integral(a) && integral(b)) a.toLong().compareTo(b.toLong()) else a.toDouble().compareTo(b.toDouble())
}

private fun valueEquals(a: Any?, b: Any?): Boolean = when {
    a is Number && b is Number -> compareNumbers(a, b) == 0
    a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { valueEquals(a[it], b[it]) }
    a is Map<*, *> && b is Map<*, *> -> a.keys == b.keys && a.keys.all { valueEquals(a[it], b[it]) }
    else -> a == b
}
