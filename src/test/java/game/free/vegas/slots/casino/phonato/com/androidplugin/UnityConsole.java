package game.free.vegas.slots.casino.phonato.com.androidplugin;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Catches what the Unity stand-in prints during a test, so that the test can read which messages
 * reached Unity.
 */
public class UnityConsole extends ExternalResource {
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    @Override
    protected void before() {
        System.setOut(new PrintStream(captured, true));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    public String text() {
        return captured.toString();
    }

    public boolean heard(String gameObject, String method, String message) {
        return text().contains("UnitySendMessage " + gameObject + "." + method + " : " + message + System.lineSeparator());
    }
}
