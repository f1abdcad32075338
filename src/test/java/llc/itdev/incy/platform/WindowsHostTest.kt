/*
 * Runs ProcessScanner and WindowsKillSwitch on this host: the kill switch tests set os.name to a
 * Windows name, and it is put back after each test. The kill switch is checked through two files
 * in TMPDIR, or /tmp when that is unset. The first holds one line per firewall rule, with
 * tab-separated fields whose third field is the action. The second holds the inbound and outbound
 * default policy.
 */
package llc.itdev.incy.platform

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

/** ProcessScanner and WindowsKillSwitch through the powershell and netsh stand-ins in stubs/. */
class WindowsHostTest {
    private val osName = System.getProperty("os.name")
    private val rules = File(System.getenv("TMPDIR") ?: "/tmp", "netsh-stub-rules")
    private val policy = File(rules.path + ".policy")

    init {
        // The JDK reads os.name once, when it first starts a process: that happens before the tests set it.
        ProcessBuilder("true").start().waitFor()
    }

    @AfterEach
    fun restore() {
        // Puts the real value back so later tests in the same JVM do not see a Windows host.
        System.setProperty("os.name", osName)
    }

    @Test
    fun `process list skips system processes, folds one path into one entry and sorts by name`(@TempDir dir: Path) {
        val sleep = File("/bin/sleep")
        // Copies /bin/sleep under four names, one of them a Windows system path used as a plain
        // file name, so every process the test starts has its path inside the temporary folder.
        val copies = listOf("Zeta", "zeta", "alpha", "C:\\Windows\\System32\\sysproc").associateWith { name ->
            File(dir.toFile(), name).also { sleep.copyTo(it); it.setExecutable(true) }
        }
        // Zeta runs twice and zeta once. The assertion below expects one entry for both, so paths
        // are compared without regard to case, and expects no sysproc entry, so that copy counts
        // as a system process.
        val started = listOf("Zeta", "Zeta", "zeta", "alpha", "C:\\Windows\\System32\\sysproc").map {
            ProcessBuilder(copies.getValue(it).path, "30").start()
        }
        try {
            // Keeps only this test's own processes, whatever else is running on the machine.
            val mine = ProcessScanner().getRunningProcesses().filter { it.path.startsWith(dir.toString()) }
            assertEquals(listOf("alpha", "Zeta"), mine.map { it.name })
            assertTrue(mine.all { it.pid > 0 })
        } finally {
            started.forEach { it.destroy() }
        }
    }

    @Test
    fun `kill switch engages, reports and releases its firewall rules`() {
        System.setProperty("os.name", "Windows 11")
        val killSwitch = WindowsKillSwitch()
        // Releases first, so rules left over from an earlier run do not count.
        killSwitch.release()
        assertTrue(killSwitch.engage("10.0.0.5", 443, true, listOf("1.1.1.1")).isSuccess)
        assertTrue(killSwitch.isEngaged())
        // Windows Firewall lets a block rule win over every allow rule: the block is the default policy.
        assertEquals(6, rules.readLines().size)
        assertTrue(rules.readLines().none { it.split('\t')[2] == "block" })
        assertEquals("blockinbound,blockoutbound", policy.readText().trim())
        assertTrue(killSwitch.release().isSuccess)
        assertFalse(killSwitch.isEngaged())
        // After release the rule list is empty, and only outbound traffic goes back to allow;
        // inbound stays blocked.
        assertEquals(emptyList<String>(), rules.readLines())
        assertEquals("blockinbound,allowoutbound", policy.readText().trim())
    }

    @Test
    fun `kill switch engage failing part-way leaves no rule`() {
        System.setProperty("os.name", "Windows 11")
        val killSwitch = WindowsKillSwitch()
        // An address that is not an IP makes engage fail. The empty rule file checked below means
        // any rule added before the failure has to be taken away again.
        assertTrue(killSwitch.engage("not-an-address", 443, false, emptyList()).isFailure)
        assertFalse(killSwitch.isEngaged())
        assertEquals(emptyList<String>(), rules.readLines())
    }
}
