/*
 * Tests DecisionNetworkFromFactors and FactorDecision on the shared Umbrella fixture. Each test
 * builds networks through the array or the iterator constructors, with or without properties, and
 * checks the printed tables, parent lists, counts and properties that come back. Copies that fix
 * the Umbrella decision with a policy are checked for their name, their factor counts and which
 * properties they keep. saveToString output is compiled and run in a fresh class loader to show
 * that the generated source rebuilds the same network. Malformed networks are checked for the
 * message each rejection gives.
 */
package TorriRen.ve;

import static org.junit.Assert.*;

import TorriRen.ve.parsers.factors.DecisionNetworkFromFactors;
import TorriRen.ve.properties.Property;
import TorriRen.ve.properties.PropertyGeneric;
import TorriRen.ve.properties.PropertyPosition;
import TorriRen.ve.tools.Pair;
import TorriRen.ve.tools.Triple;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import javax.tools.ToolProvider;

import org.junit.Test;

public class NetworkTest {
    /**
     * One fixture per test instance; JUnit 4 creates a new instance for each test method, so tests
     * share no fixture state.
     */
    final Umbrella u = new Umbrella();
    /**
     * Sample properties attached in withProperties and looked for again after copying; label's
     * value holds quotes so that saveToString's escaping can be checked.
     */
    final Property position = new PropertyPosition(3, 4), label = new PropertyGeneric("label", "a \"b\""),
            note = new PropertyGeneric("note", "n"), utilityPosition = new PropertyPosition(5, 6),
            author = new PropertyGeneric("author", "me");

    /**
     * Drains one iterator from the supplier into a list, keeping its order, so that property
     * sequences can be compared with assertEquals.
     */
    static List<Property> list(Supplier<Iterator<Property>> properties) {
        List<Property> result = new ArrayList<>();
        properties.get().forEachRemaining(result::add);
        return result;
    }

    static Iterator<Property> it(Property... properties) {
        return Arrays.asList(properties).iterator();
    }

    /**
     * Besides collecting the parents of v, checks that getParentsNum agrees with the iterator's
     * length, so every caller tests both.
     */
    static List<Variable> parents(DecisionNetwork dn, Variable v) {
        List<Variable> result = new ArrayList<>();
        dn.getParents(v).forEachRemaining(result::add);
        assertEquals(result.size(), dn.getParentsNum(v));
        return result;
    }

    @Test
    public void umbrellaFromArraysAndIterators() throws Exception {
        DecisionNetwork fromArrays = u.network("Simple Umbrella Decision");
        // The same network built from iterators must print exactly the same tables as the one
        // built from arrays.
        DecisionNetwork fromIterators = new DecisionNetworkFromFactors("Simple Umbrella Decision",
                Arrays.asList(u.variables).iterator(), Arrays.asList(u.factors).iterator(),
                Arrays.asList(u.parents).iterator(), u.utility, u.cfg);
        String tables = fromArrays.toString(false, false);
        assertEquals(tables, fromIterators.toString(false, false));
        // Each fragment must appear somewhere in the printed tables; the message on failure is the
        // missing fragment.
        for (String part : new String[] {"Network 'Simple Umbrella Decision'",
                "Umbrella (decision): String {Take It, Leave At Home}", "Weather  | P(Weather)\n\tSunshine | 0.7",
                "Weather  Forecast | P(Forecast | Weather)", "\tRain     Rainy    | 0.6", "Umbrella <- Forecast",
                "Weather  Umbrella      | Satisfaction(Weather, Umbrella)", "\tRain     Leave At Home | 0.0"})
            assertTrue(part, tables.contains(part));
        // With the second flag set, the listing must end with summary sections naming the factors,
        // the decision's parents and the utility.
        assertTrue(fromArrays.toString(false, true).endsWith("Factors:\n\tP(Weather)\n\tP(Forecast | Weather)\n"
                + "Parents of decisions:\n\tUmbrella <- Forecast\nUtility:\n\tSatisfaction(Weather, Umbrella)"));
        assertEquals(u.forecast, fromIterators.getVariable("Forecast"));
        assertEquals(Arrays.asList(u.weather), parents(fromArrays, u.forecast));
        // Umbrella is a decision, so no factor defines it; its parents come from u.parents
        // instead.
        assertEquals(0, fromArrays.variableProperties(u.umbrella).getFactorsNum());
        assertTrue(fromArrays.isDecisionNetwork());
        // The largest factor is P(Forecast | Weather): 2 weather values times 3 forecast values
        // gives 6 entries, more than the 2 x 2 utility table.
        assertEquals(6, fromArrays.getMaxFactorSize());
    }

    /**
     * Builds the Umbrella network with properties on Weather, on P(Weather), on Umbrella's parent
     * definition, on the utility and on the network itself; a null iterator means no properties.
     * The arrays flag picks the array or the iterator constructor, so that both paths are tested.
     */
    @SuppressWarnings("unchecked")
    DecisionNetwork withProperties(boolean arrays) throws Exception {
        Pair<Variable, Iterator<Property>>[] variables = new Pair[] {new Pair<>(u.weather, it(position)),
                new Pair<>(u.forecast, null), new Pair<>(u.umbrella, null)};
        Pair<Factor, Iterator<Property>>[] factors = new Pair[] {new Pair<>(u.factors[0], it(label)),
                new Pair<>(u.factors[1], null)};
        Triple<VariableDecision, Variable[], Iterator<Property>>[] parents = new Triple[] {
                new Triple<>(u.umbrella, new Variable[] {u.forecast}, it(note))};
        Pair<FactorUtility, Iterator<Property>> utility = new Pair<>(u.utility, it(utilityPosition));
        return arrays ? new DecisionNetworkFromFactors("Umbrella", variables, factors, parents, utility, it(author), u.cfg)
                : new DecisionNetworkFromFactors("Umbrella", Arrays.asList(variables).iterator(),
                        Arrays.asList(factors).iterator(), Arrays.asList(parents).iterator(), utility, it(author), u.cfg);
    }

    @Test
    public void propertiesComeBack() throws Exception {
        // Both constructors must return each property from the place where it was attached.
        for (boolean arrays : new boolean[] {true, false}) {
            DecisionNetwork dn = withProperties(arrays);
            assertEquals(Arrays.asList(position), list(dn.variableProperties(u.weather).getVariableProperties()));
            // label was attached to factors[0], P(Weather), and comes back as Weather's definition
            // property, so a factor's properties belong to the variable it defines.
            assertEquals(Arrays.asList(label), list(dn.variableProperties(u.weather).getDefinitionProperties()));
            // note, attached to the parents triple, comes back as Umbrella's definition property.
            assertEquals(Arrays.asList(note), list(dn.variableProperties(u.umbrella).getDefinitionProperties()));
            assertEquals(Arrays.asList(utilityPosition), list(dn.utilityProperties()));
            assertEquals(Arrays.asList(author), list(dn.properties()));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void copiesWithPolicy() throws Exception {
        DecisionNetwork dn = withProperties(true);
        // Policy over Forecast choosing actions 1, 1 and 0 for its three values, read from text
        // split by FactorTest.SPACE.
        FactorDecision policy = new FactorDecision(new Variable[] {u.forecast}, u.umbrella, "1 1 0", FactorTest.SPACE);
        Property own = new PropertyGeneric("own", "o");
        DecisionNetwork plain = new DecisionNetworkFromFactors(dn, new FactorDecision[] {policy}, u.cfg);
        // Policy paired with no properties, null network properties and true; the assertions below
        // show that every original property is kept.
        DecisionNetwork kept = new DecisionNetworkFromFactors(dn, new Pair[] {new Pair<>(policy, null)}, null, true, u.cfg);
        // Policy with its own property, note as the network properties, and false; only the
        // properties given here appear in the copy.
        DecisionNetwork given = new DecisionNetworkFromFactors(dn, Arrays.asList(new Pair<>(policy, it(own))).iterator(),
                it(note), false, u.cfg);
        for (DecisionNetwork copy : new DecisionNetwork[] {plain, kept, given}) {
            // Each copy takes the source name with -bis appended.
            assertEquals("Umbrella-bis", copy.getName(false));
            // The policy now defines Umbrella while its parents stay; together with the two CPTs
            // it makes 3 probability factors.
            assertEquals(1, copy.variableProperties(u.umbrella).getFactorsNum());
            assertEquals(Arrays.asList(u.forecast), parents(copy, u.umbrella));
            assertEquals(3, copy.getNumProbFactors());
        }
        assertTrue(list(plain.properties()).isEmpty());
        assertEquals(Arrays.asList(position), list(kept.variableProperties(u.weather).getVariableProperties()));
        assertEquals(Arrays.asList(label), list(kept.variableProperties(u.weather).getDefinitionProperties()));
        assertEquals(Arrays.asList(note), list(kept.variableProperties(u.umbrella).getDefinitionProperties()));
        assertEquals(Arrays.asList(utilityPosition), list(kept.utilityProperties()));
        assertEquals(Arrays.asList(author), list(kept.properties()));
        // With false, Weather's variable property from the source network is dropped.
        assertTrue(list(given.variableProperties(u.weather).getVariableProperties()).isEmpty());
        assertEquals(Arrays.asList(own), list(given.variableProperties(u.umbrella).getDefinitionProperties()));
        assertEquals(Arrays.asList(note), list(given.properties()));
    }

    /** Compiles the given source of the given class and runs its main, returning what it prints. */
    public static String compileAndRun(String className, String source) throws Exception {
        // Writes the source into a fresh temporary directory, in a file named after the class as
        // javac needs for a public class.
        File dir = Files.createTempDirectory("generated").toFile();
        File file = new File(dir, className + ".java");
        Files.writeString(file.toPath(), source);
        // The classpath for javac is the location DecisionNetwork was loaded from, so the
        // generated code can reference the library classes.
        String classes = new File(DecisionNetwork.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // run returns 0 only on success; null streams make the compiler use the standard ones.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d", dir.getPath(), file.getPath()));
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The loader's parent is the test class loader, so the generated class links against the
        // same DecisionNetwork classes already loaded.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, NetworkTest.class.getClassLoader())) {
            // Output goes to an autoflushing buffer; the finally block restores System.out even if
            // main throws.
            System.setOut(new PrintStream(buffer, true));
            // main is static, so the receiver is null; the cast stops the empty array from being
            // spread as varargs.
            loader.loadClass(className).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void saveToStringRebuildsTheNetwork() throws Exception {
        DecisionNetwork dn = withProperties(false);
        String source = DecisionNetworkFromFactors.saveToString(dn);
        // Quotes inside the label value must appear backslash-escaped in the emitted Java string
        // literal.
        assertTrue(source.contains("new PropertyGeneric(\"label\", \"a \\\"b\\\"\")"));
        // The generated program prints a creation line, a blank line and the tables; matching the
        // original's toString shows that it rebuilds the same network.
        assertEquals("* 'Umbrella' network created.\n\n" + dn.toString(false, false) + "\n", compileAndRun("Umbrella", source));
        try {
            DecisionNetworkFromFactors.saveToString(u.network("Simple Umbrella"));
            fail();
        } catch (UnsupportedOperationException e) {
        }
    }

    @Test
    public void decisionFunction() throws Exception {
        FactorDecision text = new FactorDecision(new Variable[] {u.forecast}, u.umbrella, "1 1 0", FactorTest.SPACE);
        // The text form and the int-array form of the same decision function must give the same
        // factor.
        FactorDecision array = new FactorDecision(new Variable[] {u.forecast}, u.umbrella, new int[] {1, 1, 0}, true);
        // Rows follow Forecast, columns follow Umbrella's actions, with the last variable fastest:
        // action 1 becomes 0 1 and action 0 becomes 1 0, so 1 1 0 expands to 0 1, 0 1, 1 0.
        assertArrayEquals(new double[] {0, 1, 0, 1, 1, 0}, FactorTest.values(text), 0);
        assertArrayEquals(FactorTest.values(text), FactorTest.values(array), 0);
        assertEquals(0, text.getDecisionFunctionValue(2));
        assertEquals("Leave At Home", text.getDecisionFunctionAction(0));
        List<Object> read = new ArrayList<>();
        text.getDecisionFunctionValues().forEachRemaining(read::add);
        text.getDecisionFunctionActions().forEachRemaining(read::add);
        // Values are action indices and actions their labels: index 1 is Leave At Home and index 0
        // is Take It.
        assertEquals(Arrays.asList(1, 1, 0, "Leave At Home", "Leave At Home", "Take It"), read);
        assertEquals("Forecast |     Umbrella?\n------------------------\nSunny    | Leave At Home\n"
                + "Cloudy   | Leave At Home\nRainy    |       Take It", text.toStringActions("", false));
        assertEquals("Umbrella(Forecast)", text.getInterpretation(false));
        // Both arrays are rejected: the first has 2 actions for Forecast's 3 values, and the
        // second uses action 2, outside Umbrella's 2 actions.
        for (int[] actions : new int[][] {{1, 1}, {1, 1, 2}}) {
            try {
                new FactorDecision(new Variable[] {u.forecast}, u.umbrella, actions, false);
                fail();
            } catch (IllegalArgumentException e) {
            }
        }

        // Parents in the order Forecast, Weather, so rows run with Forecast outer and Weather
        // inner.
        FactorDecision unsorted = new FactorDecision(new Variable[] {u.forecast, u.weather}, u.umbrella,
                "0 1 1 0 0 1", FactorTest.SPACE);
        FactorDecision sorted = unsorted.reorder(true);
        assertSame(unsorted, sorted.getReorderedFactor());
        assertEquals(u.weather, sorted.getVariable(0));
        // Row 1 of the sorted factor is Weather 0, Forecast 1; in the original that is Forecast 1,
        // Weather 0, which is row 1 x 2 + 0 = 2.
        assertEquals(2, sorted.getReorderedActionIndex(1));
        assertEquals(unsorted.getDecisionFunctionValue(2), sorted.getDecisionFunctionValue(1));
        assertArrayEquals(FactorTest.values(unsorted.reorder(false)), FactorTest.values(sorted), 0);
        // Reordering the sorted factor back to Forecast, Weather, Umbrella must restore the
        // original table.
        assertArrayEquals(FactorTest.values(unsorted), FactorTest.values(sorted.reorder(new Variable[] {u.forecast, u.weather, u.umbrella}, true, false)), 0);
        try {
            // A factor that did not come from reorder has no row mapping to report.
            text.getReorderedActionIndex(0);
            fail();
        } catch (UnsupportedOperationException e) {
        }

        DecisionNetwork dn = u.network("Umbrella");
        // createSimple picks action 0 for every parent row, which gives 1 0 repeated three times.
        FactorDecision simple = FactorDecision.createSimple(u.umbrella, dn.getParents(u.umbrella), dn.getParentsNum(u.umbrella));
        assertEquals("Umbrella(Forecast)", simple.getInterpretation(false));
        assertArrayEquals(new double[] {1, 0, 1, 0, 1, 0}, FactorTest.values(simple), 0);
        FactorDecision alone = new FactorDecision(new Variable[0], u.umbrella, new int[] {1}, false);
        // A parentless decision is expanded to Umbrella's parents in the network, repeating action
        // 1 for each Forecast row; a factor that already has those parents is returned as the same
        // object.
        FactorDecision expanded = FactorDecision.expandFactor(alone, dn);
        assertArrayEquals(new double[] {0, 1, 0, 1, 0, 1}, FactorTest.values(expanded), 0);
        assertSame(text, FactorDecision.expandFactor(text, dn));
    }

    @Test
    public void inconsistentNetworksAreRefused() throws Exception {
        Variable a = FactorTest.variable("A", "a1", "a2"), b = FactorTest.variable("B", "b1", "b2");
        Factor pa = new FactorCPT(new Variable[] {a}, false, 0, new double[] {0.5, 0.5}, false, 0);
        Factor pab = new FactorCPT(new Variable[] {b, a}, false, 1, new double[] {0.5, 0.5, 0.5, 0.5}, false, 0);
        Factor pba = new FactorCPT(new Variable[] {a, b}, false, 1, new double[] {0.5, 0.5, 0.5, 0.5}, false, 0);
        Factor improper = new FactorCPT(new Variable[] {a}, false, 0, new double[] {0.5, 0.2}, false, -1);
        FactorDecision policy = new FactorDecision(new Variable[] {u.forecast}, u.umbrella, "1 1 0", FactorTest.SPACE);
        // Each case holds variables, factors, decision parents and a fragment of the expected
        // message. The cases are: Weather alone while P(Forecast | Weather) mentions Forecast;
        // Forecast with no factor; Umbrella given both the policy and parents; pab and pba each
        // making the other's variable the child, a cycle; and improper summing to 0.7.
        Object[][] cases = {
                {new Variable[] {u.weather}, u.factors, null, "which is not in the network"},
                {new Variable[] {u.weather, u.forecast}, new Factor[] {u.factors[0]}, null, "Forecast is defined by 0 factors"},
                {u.variables, new Factor[] {u.factors[0], u.factors[1], policy}, u.parents, "Umbrella has both a factor and parents"},
                {new Variable[] {a, b}, new Factor[] {pab, pba}, null, "cycle"},
                {new Variable[] {a}, new Factor[] {improper}, null, "is not a probability distribution"}};
        for (Object[] c : cases) {
            try {
                // The utility is null, so each case is a plain Bayesian network.
                new DecisionNetworkFromFactors("N", (Variable[]) c[0], (Factor[]) c[1], (Pair<VariableDecision, Variable[]>[]) c[2], null, u.cfg);
                fail((String) c[3]);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains((String) c[3]));
            }
        }
        // pa with pba has no cycle and each table sums to 1, so this network is accepted.
        assertNotNull(new DecisionNetworkFromFactors("N", new Variable[] {a, b}, new Factor[] {pa, pba}, null, null, u.cfg));
    }
}
