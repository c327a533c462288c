package org.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import anticheat.AntiCheatServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs in target/ under Xvfb, in a PID namespace of its own, with stubs/ on PATH and first on the class path
public class ProcessInspectorTest {
    private static final String PLAYER = "player1";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static Path serverFolder;
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        serverFolder = tmp.newFolder("server").toPath();
        server = AntiCheatServer.start(0, serverFolder);
        ProcessInspector.ANTI_SERVER = "127.0.0.1:" + server.getAddress().getPort();
        Field playerID = ProcessInspector.class.getDeclaredField("playerID");
        playerID.setAccessible(true);
        playerID.set(null, PLAYER);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    // A copy of /bin/sleep, named so, running
    private static Process startTool(String name) throws Exception {
        Path tool = tmp.getRoot().toPath().resolve(name);
        Files.copy(Paths.get("/bin/sleep"), tool);
        tool.toFile().setExecutable(true);
        return new ProcessBuilder(tool.toString(), "60").start();
    }

    private static Process startDeletedTool(String name) throws Exception {
        Process process = startTool(name);
        Files.delete(tmp.getRoot().toPath().resolve(name));
        return process;
    }

    private static int check(String exePath) {
        return ProcessInspector.checkForSuspectProcess(1, exePath).getLockType();
    }

    @Test
    public void scanLocksKillsAndReportsADeletedGoTool() throws Exception {
        Process tool = startDeletedTool("go-helper");
        ProcessInspector.identifyAndKill();
        assertTrue(tool.waitFor(10, TimeUnit.SECONDS));
        String locks = Files.readString(serverFolder.resolve("locks.log"));
        String toolPath = tmp.getRoot().toPath().resolve("go-helper").toString();
        assertTrue(locks, locks.contains("player=" + PLAYER + " type=" + ProcessInspector.LOCK_TYPE_GO + " path=" + toolPath + "\n"));
        File[] snapshots = serverFolder.resolve(PLAYER).resolve("snapshot").toFile().listFiles();
        assertEquals(1, snapshots.length);
        assertNotNull(ImageIO.read(snapshots[0]));
        assertFalse(new File(snapshots[0].getName()).exists());
    }

    @Test
    public void scanSkipsSvchostConhostAndWechatappex() throws Exception {
        List<Process> tools = List.of(startDeletedTool("go-svchost.exe"), startDeletedTool("go-conhost.exe"), startDeletedTool("go-WeChatAppEx.exe"));
        ProcessInspector.identifyAndKill();
        for (Process tool : tools) {
            assertTrue(tool.isAlive());
            tool.destroyForcibly();
        }
    }

    @Test
    public void suspectCheckFindsJingling6ByItsIcon() throws Exception {
        String exe = Paths.get(getClass().getResource("/blank-icon.exe").toURI()).toString();
        assertEquals(ProcessInspector.LOCK_TYPE_JINGLING6, check(exe));
        // its icon is not taken for the next process's
        assertEquals(0, check(tmp.newFile("after-jingling6.exe").getPath()));
    }

    @Test
    public void suspectCheckRules() throws Exception {
        assertEquals(ProcessInspector.LOCK_TYPE_GO, check("/missing/go/tool.exe"));
        assertEquals(ProcessInspector.LOCK_TYPE_GO, check("/missing/data/tool.exe"));
        assertEquals(0, check("/missing/go/winlogon.exe"));
        String chinesePath = "/missing/go/决战辅助.exe";
        assertEquals(chinesePath, ProcessInspector.checkForSuspectProcess(1, chinesePath).getExecutionPath());
        for (long size : new long[]{32115, 1380352}) {
            File file = tmp.newFile("biaoge-" + size + ".exe");
            try (RandomAccessFile biaoge = new RandomAccessFile(file, "rw")) {
                biaoge.setLength(size);
            }
            assertEquals(ProcessInspector.LOCK_TYPE_BIAOGE, check(file.getPath()));
        }
        assertEquals(0, check(tmp.newFile("no-icons.exe").getPath()));
    }

    @Test
    public void iconCompareMatchesOnlyTheSamePixels() throws Exception {
        File blank = Paths.get(getClass().getResource("/blank.ico").toURI()).toFile();
        assertTrue(IconComparer.compareImages(blank, IconComparer.JINGLING_6_RGB_ARRAY));
        byte[] icon = Files.readAllBytes(blank.toPath());
        icon[6 + 16 + 40 + 2] = (byte) 0xFF; // one pixel (BGRA) red and opaque
        icon[6 + 16 + 40 + 3] = (byte) 0xFF;
        File coloured = tmp.newFile("coloured.ico");
        Files.write(coloured.toPath(), icon);
        assertFalse(IconComparer.compareImages(coloured, IconComparer.JINGLING_6_RGB_ARRAY));
    }

    @Test
    public void processUploaderBacksUpAndUploadsNamedProcesses() throws Exception {
        Process tool = startTool("jingling.exe");
        ProcessInspector.SUSPICIOUS_PROCESS_NAME.add("JINGLING.EXE");
        try {
            ProcessUploader.triggerProcessUploader(ProcessInspector.ANTI_SERVER, PLAYER);
            File uploaded = serverFolder.resolve(PLAYER).resolve("process").resolve("jingling.exe").toFile();
            long size = new File("/bin/sleep").length();
            for (int i = 0; i < 100 && uploaded.length() != size; i++) {
                Thread.sleep(100);
            }
            assertEquals(size, uploaded.length());
            assertTrue(new File(".\\starter\\backup" + File.separator + "jingling.exe").exists());
        } finally {
            ProcessInspector.SUSPICIOUS_PROCESS_NAME.clear();
            tool.destroyForcibly();
        }
    }

    // The shipped settings decrypt, but their licence is for another server: main shows "expired" and returns
    @Test(timeout = 60000)
    public void shippedSettingsDoNotPassTheLicenceCheck() throws Exception {
        File criticalFile = new File(".\\char\\54911000.spl");
        criticalFile.createNewFile();
        String antiServer = ProcessInspector.ANTI_SERVER;
        try {
            ProcessInspector.main(new String[]{PLAYER});
            assertEquals("127.0.0.1:8765", ProcessInspector.ANTI_SERVER);
            assertTrue(ProcessInspector.SUSPICIOUS_PROCESS_NAME.contains("jingling.exe"));
            assertNotEquals(ProcessInspector.ANTI_SERVER, ProcessInspector.ANTI_SECRET);
        } finally {
            ProcessInspector.ANTI_SERVER = antiServer;
            ProcessInspector.SUSPICIOUS_PROCESS_NAME.clear();
            criticalFile.delete();
        }
    }
}
