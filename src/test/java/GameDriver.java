import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs GameMIDlet in a JVM of its own for tests that need a second phone or a restart, driven by
 * one command a line on standard input, each answered by one line: "press CODE", "type TEXT",
 * "screen", "static CLASS FIELD", "field NAME.NAME..." (from the engine; String[] joined by '|'),
 * "pixel CLASS FIELD" (centre of an Image, hex RRGGBB), "wait STATE MILLIS", "play" (plays the
 * hand on the table, answers the screen it ends on), "login NAME" (from the splash to the menu).
 */
public class GameDriver {

    public static void main(String[] args) throws Exception {
        GameHarness game = GameHarness.start(args.length > 0 ? args[0] : "memory");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        System.out.println("ready");
        String line;
        while ((line = in.readLine()) != null) {
            String[] cmd = line.split(" ", 3);
            String reply = "ok";
            try {
                if (cmd[0].equals("press")) {
                    game.press(Integer.parseInt(cmd[1]));
                } else if (cmd[0].equals("type")) {
                    game.type(cmd.length > 1 ? line.substring(5) : "");
                } else if (cmd[0].equals("screen")) {
                    reply = String.valueOf(game.screen());
                } else if (cmd[0].equals("static") || cmd[0].equals("field")) {
                    Object value = cmd[0].equals("static") ? game.statics(cmd[1], cmd[2]) : game.engine();
                    for (String name : cmd[0].equals("field") ? cmd[1].split("\\.") : new String[0]) {
                        value = GameHarness.get(value, name);
                    }
                    reply = value instanceof String[] ? String.join("|", (String[]) value) : String.valueOf(value);
                } else if (cmd[0].equals("login")) {
                    game.toLogin();
                    game.loginAs(cmd[1]);
                } else if (cmd[0].equals("play")) {
                    reply = String.valueOf(game.playHand());
                } else if (cmd[0].equals("pixel")) {
                    reply = Integer.toHexString(game.centrePixel(cmd[1], cmd[2]));
                } else if (cmd[0].equals("wait")) {
                    game.waitScreen(Integer.parseInt(cmd[1]), Long.parseLong(cmd[2]));
                }
            } catch (Throwable e) {
                reply = "error " + e;
            }
            System.out.println("= " + reply);
        }
        System.exit(0);
    }
}
