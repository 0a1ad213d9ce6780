/*
 * The gateway's journal: one attempt per message id with its reported parts, and the events
 * queued for the next sync. One database per process.
 */
package ph.elrorio.app.gateway

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [GatewayDb.Attempt::class, GatewayDb.Part::class, GatewayDb.Event::class], version = 1, exportSchema = false)
abstract class GatewayDb : RoomDatabase() {
  abstract fun journal(): Journal

  @Entity
  class Attempt {
    @PrimaryKey var id = ""
    var phone = ""
    var remote = false
    var created = 0L
    var parts = 0
    var state = "Reserved"
  }

  @Entity(primaryKeys = ["message", "part"])
  class Part {
    var message = ""
    var part = 0
    var sent = false
    var delivered = false
    var failed = false
  }

  @Entity
  class Event {
    @PrimaryKey var id = ""
    var created = 0L
    var payload = ""
  }

  @Dao
  interface Journal {
    @Query("SELECT * FROM Attempt WHERE id = :id") fun find(id: String): Attempt?
    // -1 when the id is already there, so nothing is sent twice.
    @Insert(onConflict = OnConflictStrategy.IGNORE) fun reserve(attempt: Attempt): Long
    @Query("UPDATE Attempt SET state = :state WHERE id = :id") fun update(id: String, state: String)
    @Query("SELECT * FROM Attempt ORDER BY created DESC LIMIT 1") fun latest(): Attempt?
    @Query("SELECT * FROM Part WHERE message = :id AND part = :index") fun part(id: String, index: Int): Part?
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun savePart(part: Part)
    @Query("SELECT * FROM Part WHERE message = :id") fun parts(id: String): List<Part>
    @Query("SELECT EXISTS(SELECT 1 FROM Attempt WHERE phone = :phone)") fun contacted(phone: String): Boolean
    // An event already queued under its stable id is not queued twice.
    @Insert(onConflict = OnConflictStrategy.IGNORE) fun enqueue(event: Event)
    @Query("SELECT * FROM Event ORDER BY created") fun pending(): List<Event>
    @Query("DELETE FROM Event WHERE id = :id") fun remove(id: String)
  }

  companion object {
    @Volatile private var instance: GatewayDb? = null
    fun get(ctx: Context): GatewayDb = instance ?: synchronized(this) {
      instance ?: Room.databaseBuilder(ctx.applicationContext, GatewayDb::class.java, "gateway-journal").build().also { instance = it }
    }
  }
}
