package com.lanvebex.com.sys;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CATSysSignedCallsTest
{
    private final String osName = System.getProperty("os.name");
    private final String tmpDir = System.getProperty("java.io.tmpdir");

    @BeforeAll
    static void startProcessSupportUnderTheRealOSName() throws Exception {
        // the JDK picks its process launcher by os.name on first use, so use it before faking SunOS
        new ProcessBuilder("true").start().waitFor();
    }

    @AfterEach
    void restoreProperties() {
        System.setProperty("os.name", osName);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    @Test
    void getSocketConnectsAndThrowsWhenRefused() throws Exception {
        try (ServerSocket server = new ServerSocket(0);
             Socket socket = CATSysSignedCalls.getSocket("localhost", server.getLocalPort())) {
            assertTrue(socket.isConnected());
        }
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        assertThrows(ConnectException.class, () -> CATSysSignedCalls.getSocket("localhost", port));
    }

    @Test
    void execRunsACommandAndGivesNullWhenNothingStarts() throws Exception {
        Process process = CATSysSignedCalls.exec("echo backbone");
        assertEquals("backbone", new String(process.getInputStream().readAllBytes()).trim());
        assertEquals(0, process.waitFor());
        // Linux is no OS that getOSName knows, so there is no helper in the jar to fall back on
        assertNull(CATSysSignedCalls.exec("no_such_command_here"));
    }

    @Test
    void getPropertyReadsSystemProperty() {
        assertEquals(System.getProperty("user.dir"), CATSysSignedCalls.getProperty("user.dir"));
    }

    @Test
    void getFileAndStream(@TempDir Path dir) throws Exception {
        Path written = dir.resolve("data.txt");
        Files.writeString(written, "content");
        File file = CATSysSignedCalls.getFile(written.toString());
        try (FileInputStream in = CATSysSignedCalls.newFileInputStream(file)) {
            assertEquals("content", new String(in.readAllBytes()));
        }
        assertNull(CATSysSignedCalls.getFile(""));
        assertNull(CATSysSignedCalls.getFile(null));
        assertNull(CATSysSignedCalls.newFileInputStream(dir.resolve("missing").toFile()));
        assertNull(CATSysSignedCalls.newFileInputStream(null));
    }

    @Test
    void osNameAndTypeForKnownAndUnknownSystems() {
        System.setProperty("os.name", "Windows 10");
        assertEquals("WINDOWS", CATSysSignedCalls.getOSName());
        // no helper for Windows in the jar: ProgramFiles(x86) reads as unset, so 32 bits
        assertEquals("WINDOWS", CATSysSignedCalls.getOSType());
        System.setProperty("os.name", "SunOS");
        assertEquals("SUN", CATSysSignedCalls.getOSName());
        assertEquals("SUN", CATSysSignedCalls.getOSType());
        System.setProperty("os.name", "AIX");
        assertEquals("AIX", CATSysSignedCalls.getOSName());
        assertEquals("AIX", CATSysSignedCalls.getOSType());
        System.setProperty("os.name", "Plan9");
        assertNull(CATSysSignedCalls.getOSName());
        assertNull(CATSysSignedCalls.getOSType());
    }

    @Test
    void startCNEXTOutsideWindowsFails() {
        assertEquals(-1, CATSysSignedCalls.StartCNEXT(null, "Part"));
    }

    @Test
    void getenvAndExecFallBackOnTheHelperFromTheJar(@TempDir Path dir) throws Exception {
        System.setProperty("os.name", "SunOS");
        // as on Linux, the temp folder is given with no trailing separator
        System.setProperty("java.io.tmpdir", dir.toString());

        assertEquals(System.getenv("PATH"), CATSysSignedCalls.getenv("PATH"));
        assertNull(CATSysSignedCalls.getenv("CATSYS_TEST_UNSET_VARIABLE"));

        Process helper = CATSysSignedCalls.exec("CATSysNative_getenv_");
        assertNotNull(helper);
        // the stand-in helper exits 2 when it is given no variable name
        assertEquals(2, helper.waitFor());

        // the helper lies in a folder of its own inside the temp folder, that only its owner enters
        assertFalse(Files.exists(dir.resolve("CATSysNative_getenv_SUN")));
        Path helperDir;
        try (java.util.stream.Stream<Path> dirs = Files.list(dir)) {
            helperDir = dirs.filter(Files::isDirectory).findFirst().orElseThrow();
        }
        assertTrue(Files.isExecutable(helperDir.resolve("CATSysNative_getenv_SUN")));
        assertEquals("rwx------", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(helperDir)));

        // once the helper is gone from the temp folder, getenv answers null
        Files.delete(helperDir.resolve("CATSysNative_getenv_SUN"));
        assertNull(CATSysSignedCalls.getenv("PATH"));
    }
}
