/*
 * Builds a temporary application folder containing stop and run scripts, a file to delete, its
 * deletion list and a temp folder with a new file. It then runs Restarter with -noGui in that
 * folder and checks the result. The checks show the service was stopped, the listed file and the
 * list removed, the new file moved out of temp, and the application started again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Restarter kao zaseban proces (-noGui, kako ga servis pokreće) u privremenoj mapi aplikacije.
 */
class RestarterTest
{
    @Test
    void gasiBriseKopiraTempIPokrece() throws Exception
    {
        Path app = Files.createTempDirectory("restarter");
        // Each script leaves a marker file in the folder, which shows that Restarter ran it there.
        skripta(app.resolve("stop.sh"), "echo zaustavljen > zaustavljen.txt");
        skripta(app.resolve("run.sh"), "echo pokrenut > pokrenut.txt");
        Files.writeString(app.resolve("stari.txt"), "staro");
        Files.writeString(app.resolve("to_be_deleted.txt"), "stari.txt\n");
        Files.createDirectory(app.resolve("temp"));
        Files.writeString(app.resolve("temp/novi.txt"), "novo");

        // Runs with the test's own java binary and classpath in the temporary folder; the exit
        // code must be 0.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "Restarter", "-noGui").directory(app.toFile()).inheritIO().start();
        assertEquals(0, p.waitFor());

        assertTrue(Files.exists(app.resolve("zaustavljen.txt")));
        assertFalse(Files.exists(app.resolve("stari.txt")));
        assertFalse(Files.exists(app.resolve("to_be_deleted.txt")));
        assertEquals("novo", Files.readString(app.resolve("novi.txt")));
        // temp must still exist but be empty once its files are moved into the application folder.
        assertEquals(0, new File(app.toFile(), "temp").list().length);
        assertTrue(Files.exists(app.resolve("pokrenut.txt")));
    }

    private static void skripta(Path path, String naredba) throws Exception
    {
        // The shebang line and executable bit let the scripts run directly.
        Files.writeString(path, "#!/bin/sh\n" + naredba + "\n");
        path.toFile().setExecutable(true);
    }
}
