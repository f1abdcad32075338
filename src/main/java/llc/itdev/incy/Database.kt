package llc.itdev.incy

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File

/** Opens the app's SQLite file, creating the `subscriptions` table from Subscriptions.sq on a new database. */
fun openSubscriptionDatabase(file: File): SqlDriver {
    file.parentFile?.mkdirs()
    val driver = JdbcSqliteDriver("jdbc:sqlite:${file.absolutePath}")
    val schema = SubscriptionQueries::class.java.getResource("Subscriptions.sq")!!.readText()
    driver.execute(null, schema, 0)
    return driver
}
