/*
 * Unit tests for factor construction and reading. Each test builds small variables over string
 * domains and compares factor values read through the factor's own iterator. They cover
 * conditional tables built from text and from arrays, the check that a table is a distribution,
 * refusal of an out-of-range child index, reordering with a kept link to the original, and
 * table-free, constant and delta factors.
 */
package TorriRen.ve;

import static org.junit.Assert.*;

import TorriRen.ve.domains.DomainStored;

import java.util.regex.Pattern;

import org.junit.Test;

public class FactorTest {
    /**
     * Splits on a single space, matching the spacing used in every table string here.
     */
    static final Pattern SPACE = Pattern.compile(" ");

    static VariableNature variable(String name, String... values) {
        return new VariableNature(name, new DomainStored<String>(values, String.class, false));
    }

    /**
     * Reads exactly getSize values from the iterator and then asserts none is left, so an iterator
     * that is too long fails the test.
     */
    static double[] values(Factor factor) {
        double[] result = new double[(int) factor.getSize()];
        EltsIterator iterator = factor.iterator();
        for (int i = 0; i < result.length; i++) result[i] = iterator.next();
        assertFalse(iterator.hasNext());
        return result;
    }

    @Test
    public void cptFromTextAndArray() {
        Variable weather = variable("Weather", "Sunshine", "Rain");
        Variable forecast = variable("Forecast", "Sunny", "Cloudy", "Rainy");
        // Child index 1 is Forecast; rows by Weather are 0.7 0.2 0.1 and 0.15 0.25 0.6, each
        // summing to 1.
        FactorCPT text = new FactorCPT(new Variable[] {weather, forecast}, false, 1,
                "0.7 0.2 0.1 0.15 0.25 0.6", SPACE, 1e-15);
        FactorCPT array = new FactorCPT(new Variable[] {weather, forecast}, true, 1,
                new double[] {0.7, 0.2, 0.1, 0.15, 0.25, 0.6}, true, 1e-15);
        assertArrayEquals(values(array), values(text), 0);
        assertEquals(6, text.getSize());
        // Index 4 is Weather 1 (Rain) times 3 plus Forecast 1 (Cloudy), which is 0.25.
        assertEquals(0.25, text.getValue(4), 0);
        assertEquals("P(Forecast | Weather)", text.getInterpretation(false));
        assertTrue(text.isDistribution(1e-15));
        assertTrue(text.toString("", false).contains("Rain     Rainy    | 0.6"));
    }

    @Test
    public void cptDistributionCheck() {
        Variable a = variable("A", "a1", "a2");
        try {
            // 0.5 plus 0.2 misses 1 by 0.3, more than the tolerance 0.1, so construction is
            // refused.
            new FactorCPT(new Variable[] {a}, false, 0, new double[] {0.5, 0.2}, false, 0.1);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("proper conditional probability"));
        }
        // With a tolerance of -1 the table is built without the check.
        FactorCPT unchecked = new FactorCPT(new Variable[] {a}, false, 0, "0.5 0.2", SPACE, -1);
        // The 0.3 gap fails at 0.1 and passes at 0.5; the test also expects a tolerance of -1 to
        // pass.
        assertFalse(unchecked.isDistribution(0.1));
        assertTrue(unchecked.isDistribution(0.5));
        assertTrue(unchecked.isDistribution(-1));
        try {
            // Three values for a two-valued variable must be refused.
            new FactorCPT(new Variable[] {a}, false, 0, "0.5 0.2 0.3", SPACE, -1);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void childIndexEqualToVariablesNumIsRefused() {
        Variable[] vars = {variable("A", "a1", "a2")};
        // Child index 1 equals the variable count, so each of the three constructors must refuse
        // it with the same message.
        for (Runnable construction : new Runnable[] {
                () -> new FactorCPT(vars, false, 1, new double[] {0.5, 0.5}, false, 0),
                () -> new FactorCPT(vars, false, 1, "0.5 0.5", SPACE, 0),
                () -> new FactorCPTPretend(vars, false, 1)}) {
            try {
                construction.run();
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("Child index out of bounds!", e.getMessage());
            }
        }
    }

    @Test
    public void cptReorderWithTracing() {
        Variable weather = variable("Weather", "Sunshine", "Rain");
        Variable forecast = variable("Forecast", "Sunny", "Cloudy", "Rainy");
        // Over (Forecast, Weather), Weather varies fastest, so the first pair 0.7 0.15 is Sunny
        // for Sunshine and Rain.
        FactorCPT original = new FactorCPT(new Variable[] {forecast, weather}, false, 0,
                new double[] {0.7, 0.15, 0.2, 0.25, 0.1, 0.6}, false, 1e-15);
        // weather was created first and so has the smaller id; sorting puts it first, moves the
        // child to index 1 and transposes the values.
        FactorCPT sorted = original.reorder(true);
        assertEquals(weather, sorted.getVariable(0));
        assertEquals(1, sorted.getChildIndex());
        assertArrayEquals(new double[] {0.7, 0.2, 0.1, 0.15, 0.25, 0.6}, values(sorted), 0);
        assertSame(original, sorted.getReorderedFactor());
        assertTrue(sorted.isDistribution(1e-15));
        try {
            // Reordering with false keeps no link to the original, so asking for it throws.
            original.reorder(false).getReorderedFactor();
            fail();
        } catch (UnsupportedOperationException e) {
        }
    }

    @Test
    public void pretendConstantAndDeltas() {
        Variable a = variable("A", "a1", "a2");
        Variable b = variable("B", "b1", "b2", "b3");
        FactorCPTPretend pretend = new FactorCPTPretend(new Variable[] {b, a}, false, 0);
        assertEquals("P(B | A)", pretend.getInterpretation(false));
        FactorCPTPretend reordered = pretend.reorder(true);
        // a has the smaller id, so after sorting the child B sits at index 1.
        assertEquals(1, reordered.getChildIndex());
        assertSame(pretend, reordered.getReorderedFactor());
        assertTrue(reordered.isDistribution(0));
        try {
            // A pretend table holds no values, so reading one throws.
            pretend.getValue(0);
            fail();
        } catch (UnsupportedOperationException e) {
        }

        FactorConstant constant = new FactorConstant(new Variable[] {a, b}, false, 2.5);
        assertArrayEquals(new double[] {2.5, 2.5, 2.5, 2.5, 2.5, 2.5}, values(constant), 0);
        EltsIterator iterator = constant.iterator();
        // After backTo(5), next gives the last of the 2 by 3 entries and the position reaches the
        // end, 6.
        iterator.backTo(5);
        assertEquals(2.5, iterator.next(), 0);
        assertEquals(6, iterator.currPos());
        assertFalse(iterator.hasNext());
        try {
            constant.getValue(6);
            fail();
        } catch (IllegalArgumentException e) {
        }

        VariableMaxMin m = new VariableMaxMin("M", b.getDomain());
        double[] leak = {1, 2, 3};
        FactorDeltaMax max = new FactorDeltaMax(m, leak);
        FactorDeltaMin min = new FactorDeltaMin(m, leak);
        // Read as three rows of three, max has the leak values on the diagonal and each negated
        // earlier leak value just left of it; min puts the negated later leak value just right of
        // it.
        assertArrayEquals(new double[] {1, 0, 0, -1, 2, 0, 0, -2, 3}, values(max), 0);
        assertArrayEquals(new double[] {1, -2, 0, 0, 2, -3, 0, 0, 3}, values(min), 0);
        // Index 7 is row 2, column 1, which holds -2, the negated leak value 2.
        assertEquals(-2, max.getValue(7), 0);
        assertEquals("D(M, M')", min.getInterpretation(false));
        assertEquals(m, max.getChild());
        // The auxiliary variable gets its own id, so it never equals M.
        assertFalse(m.getVariablesArray()[1].equals(m));
    }
}
