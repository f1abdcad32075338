/*
 * Tests the subscription store on a real SQLite file in a temporary directory, then the
 * Subscription model's rules for display name, update due, interval text and fragment split. row
 * fills a Subscriptions record by position, setting only id, url, enabled, createdAt and order.
 */
package llc.itdev.incy

import llc.itdev.incy.domain.model.Subscription
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SubscriptionStoreTest {
    private fun row(id: String, url: String, order: Long, enabled: Long = 1, createdAt: Long = 0) = Subscriptions(
        id, "n-$id", null, null, null, url, null, enabled, null, null, 0, null, null, null, null,
        null, null, null, null, createdAt, order, null
    )

    @Test
    fun `store on a real SQLite file keeps order, enabled rows and urls`(@TempDir dir: File) {
        val queries = SubscriptionQueries(openSubscriptionDatabase(File(dir, "incy.db")))
        // An empty table gives next order index 0.
        assertEquals(0L, queries.getNextOrderIndex().executeAsOne())
        queries.insertSubscription(row("a", "https://a", 1, createdAt = 1))
        queries.insertSubscription(row("b", "https://b", 0, enabled = 0))
        queries.insertSubscription(row("c", "https://c", 1, createdAt = 2))
        // Sorting is by order index ascending, and ties go to the later createdAt first. b has
        // order 0, and c (created 2) comes before a (created 1), both with order 1.
        assertEquals(listOf("b", "c", "a"), queries.getAllSubscriptions().executeAsList().map { it.id })
        // b was inserted with enabled = 0, so it is left out.
        assertEquals(listOf("c", "a"), queries.getEnabledSubscriptions().executeAsList().map { it.id })
        assertEquals("https://a", queries.getSubscriptionById("a").executeAsOne().url)
        assertTrue(queries.existsByUrl("https://b").executeAsOne())
        // URL matching is case-sensitive.
        assertFalse(queries.existsByUrl("https://B").executeAsOne())
        // Three rows with highest order 1 give 2, so the next index is the highest order plus one,
        // not the row count.
        assertEquals(2L, queries.getNextOrderIndex().executeAsOne())
        queries.updateOrderIndex(5, "b")
        // Moving b to order 5 sends it to the end.
        assertEquals("b", queries.getAllSubscriptions().executeAsList().last().id)
        queries.deleteSubscription("a")
        assertNull(queries.getSubscriptionById("a").executeAsOneOrNull())
    }

    @Test
    fun `subscription rules`() {
        // Without a name, the url is cut to its first 30 characters plus "...".
        assertEquals("https://example.com/sub/abcdef...", Subscription(name = "", url = "https://example.com/sub/abcdefghijklmnop").displayName)
        assertEquals("Mine", Subscription(name = "x", customName = "Mine", url = "u").displayName)
        // A subscription never updated is due. One updated just now is not due, for the given
        // argument.
        assertTrue(Subscription(name = "x", url = "u").isUpdateDue(1000))
        assertFalse(Subscription(name = "x", url = "u", lastUpdated = System.currentTimeMillis()).isUpdateDue(60_000))
        // Fifty hours shows as two days, so the day count rounds down.
        assertEquals("2 д", Subscription(name = "x", url = "u", updateInterval = 50 * 3_600_000L).updateIntervalText)
        assertEquals("30 мин", Subscription(name = "x", url = "u", updateInterval = 30 * 60_000L).updateIntervalText)
        assertEquals("https://a" to "Name", Subscription.splitFragment("https://a#Name"))
        // An empty fragment splits into the url and null.
        assertEquals("a" to null, Subscription.splitFragment("a#"))
    }
}
