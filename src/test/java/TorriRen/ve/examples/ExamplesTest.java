package TorriRen.ve.examples;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

import org.junit.Test;

public class ExamplesTest {
    static String run(Consumer<String[]> main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            main.accept(new String[0]);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void variables() {
        String out = run(Variables::main);
        assertTrue(out, out.matches("(?s)\\[(\\d+)\\]decision \\(decision\\): Boolean \\{true, false\\}\n"
                + "\\[(\\d+)\\]random \\(chance\\): String \\{Dasher, .*, Blitzen\\}\n\n"
                + "Name of the variable: \\[\\2\\]random\nName of the variable: random\n.*"
                + "Unique id: \\2\n.*: false\n.*: 1\n"));
    }

    @Test
    public void umbrellaFactors() {
        String out = run(UmbrellaFactors::main);
        for (String part : new String[] {"Expected utility: 77.0\nForecast |     Umbrella?\n------------------------\n"
                + "Sunny    | Leave At Home\nCloudy   | Leave At Home\nRainy    |       Take It\n", "Take It       | 0.25",
                "Take It       | 0.6\n", "\n42.0\n", "Expected utility: 70.0\nForecast |     Umbrella?\n------------------------\n"
                + "Sunny    |       Take It\nCloudy   |       Take It\nRainy    |       Take It\n"})
            assertTrue(part, out.contains(part));
        assertTrue(out.endsWith("java.lang.ArithmeticException: Probability of evidence is 0.0.\n"));
    }
}
