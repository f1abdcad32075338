/*
 * Reads and writes rows of the subscriptions table through a SqlDriver and maps each row to a
 * Subscriptions value. Read methods return Query objects whose cursor lambdas pick columns by
 * position, so every index must follow the SELECT column order. Write methods run one statement
 * and then call notifyQueries with the "subscriptions" key. Every read query listens on that same
 * key, so observers re-run after any insert, delete or reorder. Columns read with !! (id, name,
 * url, isEnabled, serversCount, createdAt, orderIndex) throw if the stored value is null.
 */
package llc.itdev.incy

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits transaction support from TransacterImpl, so several of these writes can be grouped
 * under one transaction.
 */
class SubscriptionQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Rows come back by orderIndex ascending, and equal indexes put the newest createdAt first. For
   * example, A(orderIndex 0, createdAt 100), B(0, 200) and C(1, 50) come back as B, A, C.
   */
  public fun getAllSubscriptions(): Query<Subscriptions> = Query(-1_552_820_713, arrayOf("subscriptions"), driver, "Subscriptions.sq", "getAllSubscriptions", """
  |SELECT subscriptions.id, subscriptions.name, subscriptions.customName, subscriptions.profileName, subscriptions.routingProfileName, subscriptions.url, subscriptions.hwid, subscriptions.isEnabled, subscriptions.lastUpdated, subscriptions.updateInterval, subscriptions.serversCount, subscriptions.supportURL, subscriptions.webPageURL, subscriptions.announceURL, subscriptions.announce, subscriptions.userInfoUpload, subscriptions.userInfoDownload, subscriptions.userInfoTotal, subscriptions.userInfoExpire, subscriptions.createdAt, subscriptions.orderIndex, subscriptions.showOnHome FROM subscriptions ORDER BY orderIndex ASC, createdAt DESC
  """.trimMargin()) { cursor ->
    Subscriptions(
      id = cursor.getString(0)!!,
      name = cursor.getString(1)!!,
      customName = cursor.getString(2),
      profileName = cursor.getString(3),
      routingProfileName = cursor.getString(4),
      url = cursor.getString(5)!!,
      hwid = cursor.getString(6),
      isEnabled = cursor.getLong(7)!!,
      lastUpdated = cursor.getLong(8),
      updateInterval = cursor.getLong(9),
      serversCount = cursor.getLong(10)!!,
      supportURL = cursor.getString(11),
      webPageURL = cursor.getString(12),
      announceURL = cursor.getString(13),
      announce = cursor.getString(14),
      userInfoUpload = cursor.getLong(15),
      userInfoDownload = cursor.getLong(16),
      userInfoTotal = cursor.getLong(17),
      userInfoExpire = cursor.getLong(18),
      createdAt = cursor.getLong(19)!!,
      orderIndex = cursor.getLong(20)!!,
      showOnHome = cursor.getLong(21)
    )
  }

  /**
   * isEnabled is stored as a Long, and only rows holding exactly 1 pass the filter. The ordering
   * matches getAllSubscriptions, so this list keeps the same relative order as the full list.
   */
  public fun getEnabledSubscriptions(): Query<Subscriptions> = Query(1_056_700_279, arrayOf("subscriptions"), driver, "Subscriptions.sq", "getEnabledSubscriptions", """
  |SELECT subscriptions.id, subscriptions.name, subscriptions.customName, subscriptions.profileName, subscriptions.routingProfileName, subscriptions.url, subscriptions.hwid, subscriptions.isEnabled, subscriptions.lastUpdated, subscriptions.updateInterval, subscriptions.serversCount, subscriptions.supportURL, subscriptions.webPageURL, subscriptions.announceURL, subscriptions.announce, subscriptions.userInfoUpload, subscriptions.userInfoDownload, subscriptions.userInfoTotal, subscriptions.userInfoExpire, subscriptions.createdAt, subscriptions.orderIndex, subscriptions.showOnHome FROM subscriptions WHERE isEnabled = 1 ORDER BY orderIndex ASC, createdAt DESC
  """.trimMargin()) { cursor ->
    Subscriptions(
      id = cursor.getString(0)!!,
      name = cursor.getString(1)!!,
      customName = cursor.getString(2),
      profileName = cursor.getString(3),
      routingProfileName = cursor.getString(4),
      url = cursor.getString(5)!!,
      hwid = cursor.getString(6),
      isEnabled = cursor.getLong(7)!!,
      lastUpdated = cursor.getLong(8),
      updateInterval = cursor.getLong(9),
      serversCount = cursor.getLong(10)!!,
      supportURL = cursor.getString(11),
      webPageURL = cursor.getString(12),
      announceURL = cursor.getString(13),
      announce = cursor.getString(14),
      userInfoUpload = cursor.getLong(15),
      userInfoDownload = cursor.getLong(16),
      userInfoTotal = cursor.getLong(17),
      userInfoExpire = cursor.getLong(18),
      createdAt = cursor.getLong(19)!!,
      orderIndex = cursor.getLong(20)!!,
      showOnHome = cursor.getLong(21)
    )
  }

  /**
   * Delegates to SubscriptionByIdQuery so the id is bound as a parameter. An unknown id gives an
   * empty result rather than an error.
   */
  public fun getSubscriptionById(id: String): Query<Subscriptions> = SubscriptionByIdQuery(id) { cursor ->
    Subscriptions(
      id = cursor.getString(0)!!,
      name = cursor.getString(1)!!,
      customName = cursor.getString(2),
      profileName = cursor.getString(3),
      routingProfileName = cursor.getString(4),
      url = cursor.getString(5)!!,
      hwid = cursor.getString(6),
      isEnabled = cursor.getLong(7)!!,
      lastUpdated = cursor.getLong(8),
      updateInterval = cursor.getLong(9),
      serversCount = cursor.getLong(10)!!,
      supportURL = cursor.getString(11),
      webPageURL = cursor.getString(12),
      announceURL = cursor.getString(13),
      announce = cursor.getString(14),
      userInfoUpload = cursor.getLong(15),
      userInfoDownload = cursor.getLong(16),
      userInfoTotal = cursor.getLong(17),
      userInfoExpire = cursor.getLong(18),
      createdAt = cursor.getLong(19)!!,
      orderIndex = cursor.getLong(20)!!,
      showOnHome = cursor.getLong(21)
    )
  }

  /**
   * COUNT(*) > 0 always yields exactly one row, holding 1 or 0, even on an empty table. That is
   * why the non-null read of column 0 holds here.
   */
  public fun existsByUrl(url: String): Query<Boolean> = ExistsByUrlQuery(url) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * COALESCE turns the NULL from MAX over an empty table into -1, so an empty table gives 0. A
   * largest index of 4 gives 5.
   */
  public fun getNextOrderIndex(): Query<Long> = Query(725_579_065, arrayOf("subscriptions"), driver, "Subscriptions.sq", "getNextOrderIndex", "SELECT COALESCE(MAX(orderIndex), -1) + 1 FROM subscriptions") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * INSERT OR REPLACE removes any row that clashes on a unique constraint and writes the new one.
   * The same call therefore serves both for adding a row and for overwriting one in full. All 22
   * columns are written, so a null field in the argument replaces whatever was stored.
   */
  public fun insertSubscription(subscription: Subscriptions) {
    driver.execute(2_040_232_234, """
        |INSERT OR REPLACE INTO subscriptions (id, name, customName, profileName, routingProfileName, url, hwid, isEnabled, lastUpdated, updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload, userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 22) {
          // Bind positions are zero-based and must match the column list of the INSERT one for
          // one. Shifting one of them stores values in the wrong columns.
          bindString(0, subscription.id)
          bindString(1, subscription.name)
          bindString(2, subscription.customName)
          bindString(3, subscription.profileName)
          bindString(4, subscription.routingProfileName)
          bindString(5, subscription.url)
          bindString(6, subscription.hwid)
          bindLong(7, subscription.isEnabled)
          bindLong(8, subscription.lastUpdated)
          bindLong(9, subscription.updateInterval)
          bindLong(10, subscription.serversCount)
          bindString(11, subscription.supportURL)
          bindString(12, subscription.webPageURL)
          bindString(13, subscription.announceURL)
          bindString(14, subscription.announce)
          bindLong(15, subscription.userInfoUpload)
          bindLong(16, subscription.userInfoDownload)
          bindLong(17, subscription.userInfoTotal)
          bindLong(18, subscription.userInfoExpire)
          bindLong(19, subscription.createdAt)
          bindLong(20, subscription.orderIndex)
          bindLong(21, subscription.showOnHome)
        }
    // Emitting "subscriptions" wakes every listener registered on that key, including the Query
    // objects in this class. Without this call, observers would keep showing the rows as they were
    // before the write.
    notifyQueries(2_040_232_234) { emit ->
      emit("subscriptions")
    }
  }

  /**
   * Deleting an id that is not present removes nothing, but listeners are still notified.
   */
  public fun deleteSubscription(id: String) {
    driver.execute(1_198_277_390, """DELETE FROM subscriptions WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1_198_277_390) { emit ->
      emit("subscriptions")
    }
  }

  /**
   * Only the one matching row changes; other rows are not shifted. When reordering, the caller
   * must update each affected row. If two rows end up with the same index, createdAt DESC decides
   * their order.
   */
  public fun updateOrderIndex(orderIndex: Long, id: String) {
    driver.execute(1_720_972_161, """UPDATE subscriptions SET orderIndex = ? WHERE id = ?""", 2) {
          bindLong(0, orderIndex)
          bindString(1, id)
        }
    notifyQueries(1_720_972_161) { emit ->
      emit("subscriptions")
    }
  }

  /**
   * Keeps the id so that each execute binds it again. Listeners attach to the table-wide
   * "subscriptions" key, so a write to any row re-runs this query, not only a write to the
   * matching id.
   */
  private inner class SubscriptionByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("subscriptions", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("subscriptions", listener = listener)
    }

    /**
     * The driver binds the id to the single placeholder and passes each result row to mapper.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(875_641_297, """
    |SELECT subscriptions.id, subscriptions.name, subscriptions.customName, subscriptions.profileName, subscriptions.routingProfileName, subscriptions.url, subscriptions.hwid, subscriptions.isEnabled, subscriptions.lastUpdated, subscriptions.updateInterval, subscriptions.serversCount, subscriptions.supportURL, subscriptions.webPageURL, subscriptions.announceURL, subscriptions.announce, subscriptions.userInfoUpload, subscriptions.userInfoDownload, subscriptions.userInfoTotal, subscriptions.userInfoExpire, subscriptions.createdAt, subscriptions.orderIndex, subscriptions.showOnHome FROM subscriptions WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    public override fun toString(): String = "Subscriptions.sq:getSubscriptionById"
  }

  /**
   * Keeps the url so each execute binds it again. It also re-runs on any notification for the
   * "subscriptions" key.
   */
  private inner class ExistsByUrlQuery<out T : Any>(
    public val url: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("subscriptions", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("subscriptions", listener = listener)
    }

    /**
     * Matching uses = on the stored url, so only values equal under the column's comparison rules
     * count as existing.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_880_870_504, """SELECT COUNT(*) > 0 FROM subscriptions WHERE url = ?""", mapper, 1) {
      bindString(0, url)
    }

    public override fun toString(): String = "Subscriptions.sq:existsByUrl"
  }
}
