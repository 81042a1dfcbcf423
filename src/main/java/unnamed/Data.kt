/*
 * Local storage and parsing. Database creates two tables in ht.db at version 1 and hands out its
 * writable database. ChannelBondStore reads and writes channel_bond rows as ChannelBond objects,
 * using queries built from column equality tests joined by AND. CallRecord looks up a call's
 * device by id. The rest parses input: shared-channel links into a name and frequency, and KML
 * files into points kept in an in-memory MapItem registry, with a bounding-box helper.
 */
package unnamed

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.dw.ht.Main
import com.dw.ht.entitys.ChannelBond
import javax.xml.parsers.DocumentBuilderFactory

/** The app's database. */
class Database(ctx: Context) : SQLiteOpenHelper(ctx, "ht.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // Column order matters, because ChannelBondStore.Query.list reads columns by position 0 to
        // 6 in this order.
        db.execSQL("CREATE TABLE channel_bond (id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, " +
            "device_id INTEGER, channel INTEGER, routing INTEGER, disabled INTEGER, state_id INTEGER)")
        db.execSQL("CREATE TABLE call_record (id INTEGER PRIMARY KEY AUTOINCREMENT, device_id INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        /**
         * Goes through Main's lazily built helper on each access. SQLiteOpenHelper keeps the open
         * database, so all calls share it.
         */
        val db: SQLiteDatabase get() = Main.instance.database.writableDatabase
        /**
         * Returns a new store each time; it holds no state except the database.
         */
        fun channelBonds() = ChannelBondStore(db)
    }
}

object ChannelBondMeta {
    const val deviceId = "device_id"
    const val channel = "channel"
}

class ChannelBondStore(private val db: SQLiteDatabase) {
    inner class Builder {
        private val columns = ArrayList<String>()
        private val values = ArrayList<String>()

        /** Adds "column equals value". */
        fun equal(column: String, value: Any) = apply { columns.add("$column=?"); values.add(value.toString()) }
        fun build() = Query(columns.joinToString(" AND "), values.toTypedArray())
    }

    inner class Query(private val where: String, private val args: Array<String>) {
        fun remove() = db.delete(TABLE, where, args)
        /**
         * Null columns select every column in table order, and rows come back sorted by id.
         */
        fun list(): List<ChannelBond> = db.query(TABLE, null, where, args, null, null, "id").use { c ->
            List(c.count) {
                // List(count) calls this once per row, so each call advances to the next row.
                c.moveToNext()
                // A boolean is read as true for any nonzero value.
                ChannelBond(c.getLong(0), c.getLong(1), c.getLong(2), c.getInt(3), c.getInt(4) != 0, c.getInt(5) != 0, c.getInt(6))
            }
        }
    }

    fun query() = Builder()

    /**
     * Deletes each bond by its row id. A bond with id 0 matches no row.
     */
    fun remove(bonds: List<ChannelBond>) = bonds.forEach { db.delete(TABLE, "id=?", arrayOf(it.id.toString())) }

    fun put(bonds: List<ChannelBond>) = bonds.forEach {
        val v = ContentValues().apply {
            put("channel_id", it.getChannelId()); put("device_id", it.deviceId); put("channel", it.channel)
            put("routing", it.isRouting()); put("disabled", it.disabled); put("state_id", it.stateId)
        }
        // An id of 0 marks a new bond: it is inserted and the new row id is written back. Saving
        // it again then updates the row instead of inserting a second one.
        if (it.id == 0L) it.id = db.insert(TABLE, null, v) else db.update(TABLE, v, "id=?", arrayOf(it.id.toString()))
    }

    companion object { const val TABLE = "channel_bond" }
}

class CallRecord(val id: Long, val deviceId: Long) {
    companion object {
        fun query(resolver: ContentResolver, id: Long) =
            Database.db.rawQuery("SELECT device_id FROM call_record WHERE id=?", arrayOf(id.toString())).use {
                if (it.moveToFirst()) CallRecord(id, it.getLong(0)) else null
            }
    }
}

class AlarmDismissEvent(val contact: CallRecord)

/** A shared channel: its name and frequency in Hz, from the link's query. */
class ChannelShare(val name: String?, val freq: Long) {
    companion object {
        /**
         * A null uri, a missing freq or a freq that is not a whole number gives 0. For example,
         * "?name=A&freq=145500000" gives name A and 145500000 Hz.
         */
        fun fromUri(uri: Uri?) = ChannelShare(uri?.getQueryParameter("name"), uri?.getQueryParameter("freq")?.toLongOrNull() ?: 0L)
    }
}

/** A parsed KML document: its points as (latitude, longitude). */
class Kml(val points: List<DoubleArray>)

class MapItem(val id: Long, private val name: String, private val kml: Kml?) {
    fun getName() = name
    fun getKml() = kml

    companion object {
        val items = HashMap<Long, MapItem>()
        fun find(id: Long) = items[id]
    }
}

class KmlImporter {
    /** Parses the KML at uri into a map item, or null when it cannot. */
    fun importUri(uri: Uri?): MapItem? = try {
        val doc = Main.instance.contentResolver.openInputStream(uri!!).use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
        }
        val coordinates = doc.getElementsByTagName("coordinates")
        val points = (0 until coordinates.length).flatMap { i ->
            coordinates.item(i).textContent.trim().split(Regex("\\s+")).map { p ->
                val lonLat = p.split(",")
                // The values are swapped into (latitude, longitude), so "10.5,47.2,0" becomes
                // [47.2, 10.5].
                doubleArrayOf(lonLat[1].toDouble(), lonLat[0].toDouble())
            }
        }
        // The name is the first name element, else the uri's last path segment, else an empty
        // string.
        val name = doc.getElementsByTagName("name").item(0)?.textContent ?: uri.lastPathSegment ?: ""
        // Ids count up from the registry's size, so the first import gets 1.
        MapItem(MapItem.items.size + 1L, name, Kml(points)).also { MapItem.items[it.id] = it }
    } catch (e: Exception) {
        AppLog.error("KmlImporter", "import $uri", e)
        null
    }

    companion object {
        private val instance = KmlImporter()
        fun getInstance() = instance
    }
}

object KmlUtils {
    data class Bounds(val south: Double, val west: Double, val north: Double, val east: Double)

    /**
     * south and north are the smallest and largest latitudes; west and east are the same for
     * longitude. Points (10, 20) and (12, 18) give south 10, west 18, north 12, east 20. No points
     * gives null.
     */
    fun getBounds(kml: Kml) = if (kml.points.isEmpty()) null else
        Bounds(kml.points.minOf { it[0] }, kml.points.minOf { it[1] }, kml.points.maxOf { it[0] }, kml.points.maxOf { it[1] })
}
