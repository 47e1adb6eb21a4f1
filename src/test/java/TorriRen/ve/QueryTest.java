/*
 * Tests probability and expected-utility queries with QueryCompute on a six-variable fire alarm
 * Bayesian network and on the Umbrella network with a fixed policy, comparing results with values
 * computed by hand. It also checks that every elimination heuristic gives the same answer, that
 * bad evidence is rejected with the message from Inference.checkInput, and that the basic factor
 * operations produce the expected tables.
 */
package TorriRen.ve;

import static org.junit.Assert.*;

import TorriRen.ve.parsers.factors.DecisionNetworkFromFactors;

import java.util.Arrays;

import org.junit.Test;

public class QueryTest {
    final Configuration cfg = new Configuration();
    /**
     * Every variable has the values T then F, so index 0 means T.
     */
    final Variable tampering = FactorTest.variable("tampering", "T", "F"), fire = FactorTest.variable("fire", "T", "F"),
            alarm = FactorTest.variable("alarm", "T", "F"), smoke = FactorTest.variable("smoke", "T", "F"),
            leaving = FactorTest.variable("leaving", "T", "F"), report = FactorTest.variable("report", "T", "F");
    /**
     * Each table lists parent rows outer and the child's values inner, with the child as the last
     * variable; for example, alarm given fire and tampering has 2 x 2 x 2 = 8 entries.
     */
    final Factor[] factors = {cpt(new double[] {0.02, 0.98}, tampering), cpt(new double[] {0.01, 0.99}, fire),
            cpt(new double[] {0.5, 0.5, 0.99, 0.01, 0.85, 0.15, 0.0001, 0.9999}, fire, tampering, alarm),
            cpt(new double[] {0.9, 0.1, 0.01, 0.99}, fire, smoke), cpt(new double[] {0.88, 0.12, 0.001, 0.999}, alarm, leaving),
            cpt(new double[] {0.75, 0.25, 0.01, 0.99}, leaving, report)};
    final Variable[] none = new Variable[0], variables = {tampering, fire, alarm, smoke, leaving, report};

    static Factor cpt(double[] values, Variable... variables) {
        // The last variable given is the child of the CPT.
        return new FactorCPT(variables, false, variables.length - 1, values, false, 1e-10);
    }

    DecisionNetwork fireNetwork() throws Exception {
        return new DecisionNetworkFromFactors("Fire", variables, factors, null, null, cfg);
    }

    /**
     * For queries with no free variables: checks that the result factor has none, then reads the
     * number from its printed form.
     */
    static double value(Query query) {
        assertEquals(0, query.getResult().getFactor().getVariablesNum());
        return Double.parseDouble(query.getResult().toString(false));
    }

    @Test
    public void fireQueries() throws Exception {
        DecisionNetwork bn = fireNetwork();
        // P(report) with no evidence; its two entries must sum to 1.
        Factor reportT = new QueryCompute(new Variable[] {report}, bn, none, new int[0], cfg).getResult().getFactor();
        assertEquals(0.0281, reportT.getValue(0), 1e-4);
        assertEquals(1, reportT.getValue(0) + reportT.getValue(1), 1e-12);
        // new int[1] is all zero, so smoke is observed as T.
        Query given = new QueryCompute(new Variable[] {report}, bn, new Variable[] {smoke}, new int[1], cfg);
        assertEquals(0.3202, given.getResult().getFactor().getValue(0), 1e-4);
        assertTrue(given.getResult().toString(false).startsWith("report | f(report)\nT      | 0.320"));
        // With no query variables the result is P(smoke = T) = 0.01 x 0.9 + 0.99 x 0.01 = 0.0189.
        assertEquals(0.0189, value(new QueryCompute(none, bn, new Variable[] {smoke}, new int[1], cfg)), 1e-12);
        Factor joint = new QueryCompute(new Variable[] {fire, smoke}, bn, none, new int[0], cfg).getResult().getFactor();
        // Joint of fire and smoke: 0.01 x 0.9, 0.01 x 0.1, 0.99 x 0.01, 0.99 x 0.99.
        assertArrayEquals(new double[] {0.009, 0.001, 0.0099, 0.9801}, FactorTest.values(joint), 1e-12);
    }

    @Test
    public void everyHeuristicGivesTheSameAnswer() throws Exception {
        DecisionNetwork bn = fireNetwork();
        Factor[] projected = new Factor[factors.length];
        for (int i = 0; i < factors.length; i++) {
            // Projects smoke = T into each factor; factors without smoke throw and are kept
            // unchanged.
            try {
                projected[i] = FactorObserved.projectObservation(factors[i], new Variable[] {smoke}, new int[1], false);
            } catch (IllegalArgumentException e) {
                projected[i] = factors[i];
            }
        }
        // Every variable except smoke, whose evidence is already projected into the factors.
        Variable[] toEliminate = {tampering, fire, alarm, leaving, report};
        for (Inference.Heuristics heuristic : Inference.Heuristics.values()) {
            // Builds a store over the projected factors with each heuristic; every store must give
            // 0.0189.
            FactorStoreIndexedBN store = new FactorStoreIndexedBN(bn, toEliminate, Arrays.asList(projected).iterator(),
                    projected.length, bn.getVariables(), bn.getNumVariables(), heuristic);
            assertEquals(heuristic.toString(), 0.0189, value(new QueryCompute(store, cfg)), 1e-12);
            assertTrue(store.hasNext());
        }
    }

    @Test
    public void umbrellaWithPolicy() throws Exception {
        Umbrella u = new Umbrella();
        DecisionNetwork dn = u.withPolicy();
        Variable[] weather = {u.weather};
        // With the policy, Umbrella's action 0 has probability 0.25 overall and 0.6 given Weather
        // at index 1.
        assertEquals(0.25, new QueryCompute(new Variable[] {u.umbrella}, dn, none, new int[0], u.cfg).getResult().getFactor().getValue(0), 1e-12);
        assertEquals(0.6, new QueryCompute(new Variable[] {u.umbrella}, dn, weather, new int[] {1}, u.cfg).getResult().getFactor().getValue(0), 1e-12);
        // Without query variables the query computes expected utility: 42 given Weather at index
        // 1, and 77 with no evidence.
        assertEquals(42, value(new QueryCompute(dn, weather, new int[] {1}, u.cfg)), 1e-12);
        assertEquals(77, value(new QueryCompute(dn, none, new int[0], u.cfg)), 1e-12);
    }

    @Test
    public void badInputIsRefused() throws Exception {
        Umbrella u = new Umbrella();
        DecisionNetwork dn = u.withPolicy();
        // The cases are evidence arrays of different lengths, a value outside Weather's domain, a
        // repeated variable, a variable from another network and a null variable.
        Object[][] cases = {{new Variable[] {u.weather}, new int[0], "differ"}, {new Variable[] {u.weather}, new int[] {2}, "outside the domain"},
                {new Variable[] {u.weather, u.weather}, new int[2], "observed more than once"}, {new Variable[] {fire}, new int[1], "not in the network"},
                {new Variable[] {null}, new int[1], "not in the network"}};
        for (Object[] c : cases) {
            String message = Inference.checkInput(dn, (Variable[]) c[0], (int[]) c[1], u.cfg);
            assertTrue(message, message.contains((String) c[2]));
            try {
                new QueryCompute(new Variable[] {u.umbrella}, dn, (Variable[]) c[0], (int[]) c[1], u.cfg);
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals(message, e.getMessage());
            }
        }
        Variable[] evidence = {u.weather, u.umbrella};
        // new int[3] is all zero, so this policy always takes action 0, and observing Umbrella = 1
        // has probability 0.
        DecisionNetwork takeIt = new DecisionNetworkFromFactors(u.network("Umbrella"), new FactorDecision[] {
                new FactorDecision(new Variable[] {u.forecast}, u.umbrella, new int[3], false)}, u.cfg);
        // Both the expected-utility query and the posterior query throw on evidence of zero
        // probability.
        for (Runnable query : new Runnable[] {() -> new QueryCompute(takeIt, evidence, new int[] {1, 1}, u.cfg),
                () -> new QueryCompute(new Variable[] {u.forecast}, takeIt, evidence, new int[] {1, 1}, u.cfg)}) {
            try {
                query.run();
                fail();
            } catch (ArithmeticException e) {
                assertEquals("Probability of evidence is 0.0.", e.getMessage());
            }
        }
        // With no query variables and no utility asked for, the probability of the evidence itself
        // is returned, here 0.
        assertEquals(0, value(new QueryCompute(none, takeIt, evidence, new int[] {1, 1}, u.cfg)), 0);
    }

    @Test
    public void factorOperations() {
        Variable a = FactorTest.variable("A", "a1", "a2"), b = FactorTest.variable("B", "b1", "b2", "b3");
        Factor fb = new FactorStored(new Variable[] {b}, false, new double[] {1, 2, 3}, false);
        // fba lists (B, A) with A fastest: b1 a1 = 1, b1 a2 = 2, b2 a1 = 3, and so on up to b3 a2
        // = 6.
        Factor fba = new FactorStored(new Variable[] {b, a}, false, new double[] {1, 2, 3, 4, 5, 6}, false);
        // The product is ordered with A first: the a1 row is 1x1, 2x3, 3x5 = 1, 6, 15, and the a2
        // row is 1x2, 2x4, 3x6 = 2, 8, 18.
        Factor product = new FactorTimes(fb, fba);
        assertEquals(a, product.getVariable(0));
        assertArrayEquals(new double[] {1, 6, 15, 2, 8, 18}, FactorTest.values(product), 0);
        // Summing out B gives 1+3+5 = 9 and 2+4+6 = 12.
        assertArrayEquals(new double[] {9, 12}, FactorTest.values(FactorSumOut.create(fba, new Variable[] {b}, false)), 0);
        assertArrayEquals(new double[] {2, 4, 6}, FactorTest.values(FactorObserved.projectObservation(fba, new Variable[] {a}, new int[] {1}, false)), 0);
        // Dividing the product by fb gives fba's values back, in the product's A-first order.
        assertArrayEquals(new double[] {1, 3, 5, 2, 4, 6}, FactorTest.values(new FactorDivide(product, fb, false)), 0);
        try {
            // fb has no A, so the observation can't be projected into it.
            FactorObserved.projectObservation(fb, new Variable[] {a}, new int[] {1}, false);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void unorderedStore() {
        Variable a = FactorTest.variable("A", "a1", "a2"), b = FactorTest.variable("B", "b1", "b2");
        Factor fa = cpt(new double[] {0.5, 0.5}, a), fab = cpt(new double[] {0.5, 0.5, 0.5, 0.5}, a, b),
                fb = cpt(new double[] {0.5, 0.5}, b);
        // Only A is to be eliminated; fb doesn't mention A and is counted as final from the start.
        FactorStoreUnordered store = new FactorStoreUnordered(new Variable[] {a}, Arrays.asList(fa, fab, fb).iterator(), 3);
        assertEquals(1, store.getNumFactorsFinal());
        try {
            // B is not among the variables to eliminate.
            store.next(b);
            fail();
        } catch (IllegalArgumentException e) {
        }
        store.next(a);
        assertFalse(store.hasNext());
        // next(a) removed fa and fab; their product over A and B has 2 x 2 = 4 entries.
        assertEquals(4, FactorTimes.product(store.enumFactorsRemoved()).getSize());
        store.addFactorComputed(fb);
        store.addFactorComputed(fa);
        // factorComputed returns fa, the factor added last, and the final count now reads 2.
        assertSame(fa, store.factorComputed());
        assertEquals(2, store.getNumFactorsFinal());
    }
}
