/*
 * Runs GameDriver in a child JVM that shares this JVM's class path and takes the gateway, user
 * home and record store mode given to it. The constructor blocks until the driver prints "ready".
 * send then writes one command line and returns the first reply marked "= ", skipping any other
 * output.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/** A GameDriver in a child JVM, started with this JVM's class path and the given user home. */
public class GameProcess implements AutoCloseable {

    private final Process process;
    private final BufferedReader out;
    private final Writer in;

    public GameProcess(String gateway, File home, String rms) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Dgateway=" + gateway,
                "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), "GameDriver", rms);
        // Standard error goes to a file in the game's home.
        pb.redirectError(new File(home, "driver-err.txt"));
        process = pb.start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        in = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
        String line;
        // If the child dies before "ready", the loop ends on null instead of hanging.
        while ((line = out.readLine()) != null && !line.equals("ready")) {
            // the emulator's own output comes first
        }
    }

    /** Sends one command and returns its answer. */
    public String send(String command) throws Exception {
        in.write(command + "\n");
        in.flush();
        String line;
        // Lines without "= " are other output from the child and are skipped.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("= ")) return line.substring(2);
        }
        throw new AssertionError("driver ended");
    }

    public void close() {
        // The child is killed, not asked to quit.
        process.destroyForcibly();
    }
}
