package game.free.vegas.slots.casino.phonato.com.androidplugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Catches what the Unity stand-in prints, so that a test can read which messages reached Unity.
 */
public class UnityConsole {
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    public UnityConsole() {
        System.setOut(new PrintStream(captured, true));
    }

    public String text() {
        return captured.toString();
    }

    public boolean heard(String gameObject, String method, String message) {
        return text().contains("UnitySendMessage " + gameObject + "." + method + " : " + message + System.lineSeparator());
    }

    public void close() {
        System.setOut(original);
    }
}
