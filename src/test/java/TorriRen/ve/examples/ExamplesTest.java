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
}
