/*
 * Runs the example programs and checks their console output. run swaps System.out for an in-memory
 * buffer, calls a main with no arguments and returns the captured text. Each test then looks for
 * expected fragments in that text. fireSavedThreeWays also feeds the saved XML and Java source
 * back in, and requires them to reproduce the printed network.
 */
package TorriRen.ve.examples;

import static org.junit.Assert.*;

import TorriRen.ve.NetworkTest;
import TorriRen.ve.parsers.XMLBIFv0_3.DecisionNetworkFromXMLBIFv0_3;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.function.Consumer;

import org.junit.Test;

public class ExamplesTest {
    static String run(Consumer<String[]> main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            main.accept(new String[0]);
        } finally {
            // Restoring in finally puts the real stream back even when main throws, so later tests
            // still print normally.
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void variables() {
        String out = run(Variables::main);
        // The backreference \2 requires the printed unique id to equal the bracketed number shown
        // for the random variable.
        assertTrue(out, out.matches("(?s)\\[(\\d+)\\]decision \\(decision\\): Boolean \\{true, false\\}\n"
                + "\\[(\\d+)\\]random \\(chance\\): String \\{Dasher, .*, Blitzen\\}\n\n"
                + "Name of the variable: \\[\\2\\]random\nName of the variable: random\n.*"
                + "Unique id: \\2\n.*: false\n.*: 1\n"));
    }

    @Test
    public void umbrellaFactors() {
        String out = run(UmbrellaFactors::main);
        // Expected utility 77.0 is checked for the policy table shown with it, and 70.0 for always
        // taking the umbrella.
        for (String part : new String[] {"Expected utility: 77.0\nForecast |     Umbrella?\n------------------------\n"
                + "Sunny    | Leave At Home\nCloudy   | Leave At Home\nRainy    |       Take It\n", "Take It       | 0.25",
                "Take It       | 0.6\n", "\n42.0\n", "Expected utility: 70.0\nForecast |     Umbrella?\n------------------------\n"
                + "Sunny    |       Take It\nCloudy   |       Take It\nRainy    |       Take It\n"})
            assertTrue(part, out.contains(part));
        // The run must end by printing the exception raised for evidence with zero probability.
        assertTrue(out.endsWith("java.lang.ArithmeticException: Probability of evidence is 0.0.\n"));
    }

    @Test
    public void fireXMLBIF() {
        String out = run(FireXMLBIF::main);
        for (String part : new String[] {"Network 'Fire'", "\tF    F         T     | 1.0E-4\n", "T      | 0.0281", "T      | 0.3201", "\n0.0189\n"})
            assertTrue(part, out.contains(part));
    }

    @Test
    public void umbrellaXMLBIF() {
        String out = run(UmbrellaXMLBIF::main);
        // Value names appear with underscores, as they come from the XMLBIF file rather than the
        // String array in Umbrella.
        for (String part : new String[] {"Expected utility: 77.0\n", "Rainy    |       Take_It\n", "Cloudy   | Leave_At_Home\n",
                "Take_It       | 0.25", "Take_It       | 0.6\n", "\n42.0\n", "Expected utility: 70.0\n"})
            assertTrue(part, out.contains(part));
        assertTrue(out.endsWith("java.lang.ArithmeticException: Probability of evidence is 0.0.\n"));
    }

    @Test
    public void fireSavedThreeWays() throws Exception {
        String out = run(_UmbrellaXMLBIF::main);
        // The network's text form runs from its title up to the start of the "network Fire {"
        // block that follows it.
        String network = out.substring(out.indexOf("Network 'Fire'"), out.indexOf("\nnetwork Fire {\n"));
        assertTrue(out.contains("probability ( alarm fire tampering ) {\n\ttable 0.5 0.99 0.85 1.0E-4 0.5 0.01 0.15 0.9999;\n}"));
        // Adding 6, the length of "</BIF>", keeps the closing tag inside the extracted XML.
        String xml = out.substring(out.indexOf("<?xml"), out.indexOf("</BIF>") + 6);
        // Parsing the saved XML must yield a network whose text equals the printed one.
        assertEquals(network, DecisionNetworkFromXMLBIFv0_3.create(new BufferedReader(new StringReader(xml)), new TorriRen.ve.Configuration())
                .getFirstElement().get(0).toString(false, false));
        String source = out.substring(out.indexOf("import java.util.Arrays;"));
        // The saved Java source, once compiled and run, must print the creation line and then the
        // same network text.
        assertEquals("* 'Fire' network created.\n\n" + network + "\n", NetworkTest.compileAndRun("Fire", source));
    }
}
