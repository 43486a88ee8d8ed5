/*
 * Tests the installer end to end by running MainClass in child JVMs against a local HTTP hub
 * server that is started once for the whole class. The hub's first output line is its base
 * address, which is kept in a static field and passed to each run as the hub.url property. One
 * test checks a successful install, and the other checks three failures by their output text and
 * exit code.
 */
package NordeTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainClassTest {

    static String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    static Process hub;
    static String hubURL;

    record Result(int code, String output) {}

    @BeforeAll
    static void StartHub() throws Exception {
        // Port 0 makes the server pick a free port.
        hub = new ProcessBuilder(java, "stubs/HubServer.java", "0").start();
        // readLine blocks until the server prints its address after it starts, so no test runs
        // before the server is listening.
        hubURL = new BufferedReader(new InputStreamReader(hub.getInputStream())).readLine();
    }

    @AfterAll
    static void StopHub() {
        hub.destroy();
    }

    // Runs the installer in its own java process, as its user does.
    static Result Run(String property, String... args) throws Exception {
        // The property goes before -cp so the child JVM reads it as a system property rather than
        // a program argument.
        List<String> command = new ArrayList<>(List.of(java, property, "-cp", System.getProperty("java.class.path"), "NordeTor.MainClass"));
        command.addAll(List.of(args));
        // Reading all output before waitFor stops the child from stalling on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        return new Result(process.waitFor(), output);
    }

    @Test
    void InstallsFromChannel() throws Exception {
        Result result = Run("-Dhub.url=" + hubURL, "--lts");
        Matcher installing = Pattern.compile("Installing MabelHUB For (Linux-\\S+) \\(LTS Channel\\)").matcher(result.output());

        assertTrue(installing.find(), result.output());
        // The served script echoes the channel and platform from the request path, so this checks
        // the download URL the installer built.
        assertTrue(result.output().contains("Stand-In: LTS Channel, " + installing.group(1) + "\n"), result.output());
        assertEquals(0, result.code());
    }

    @Test
    void FailsWithExitCodeOne() throws Exception {
        // Each run breaks one input: a path the hub answers with 404, an unknown OS name, or an
        // unknown architecture.
        Result download = Run("-Dhub.url=" + hubURL + "/missing"),
               os = Run("-Dos.name=Plan9"),
               arch = Run("-Dos.arch=sparc");

        assertTrue(download.output().contains("Download Failed"), download.output());
        assertTrue(os.output().contains("Doesn't Support Your OS"), os.output());
        assertTrue(arch.output().contains("Processor Architecture Isn't Supported"), arch.output());
        assertEquals(List.of(1, 1, 1), List.of(download.code(), os.code(), arch.code()));
    }
}
