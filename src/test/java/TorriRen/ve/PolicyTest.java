/*
 * Tests PolicyStepByStep against PolicyCompute on the Umbrella decision network. Steps are driven
 * by hand to check which calls each stage refuses, that a clone changes independently of its
 * source, that the evidence query built along the way gives the probability of the observation,
 * and that undo reverts the last step. A second test adds an irrelevant variable and checks that
 * it is pruned before elimination. A third checks bad observations and evidence of zero
 * probability.
 */
package TorriRen.ve;

import static org.junit.Assert.*;

import TorriRen.ve.parsers.factors.DecisionNetworkFromFactors;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

public class PolicyTest {
    final Umbrella u = new Umbrella();
    final Variable[] rain = {u.weather};

    /**
     * Requires step to throw exactly type, not a subclass; on a mismatch the failure message names
     * the exception actually thrown.
     */
    static void refused(Class<? extends RuntimeException> type, Runnable step) {
        try {
            step.run();
            fail();
        } catch (RuntimeException e) {
            assertEquals(e.toString(), type, e.getClass());
        }
    }

    /**
     * Concatenates the action tables of every decision function, so that two policies can be
     * compared as text.
     */
    static String policy(Iterator<FactorDecision> policy) {
        StringBuilder result = new StringBuilder();
        policy.forEachRemaining(f -> result.append(f.toStringActions("", false)));
        return result.toString();
    }

    @Test
    public void umbrellaGivenRainByHand() throws Exception {
        DecisionNetwork dn = u.network("Umbrella");
        // Observes Weather at index 1, whose probability the evidence query below finds to be 0.3.
        PolicyStepByStep steps = new PolicyStepByStep(dn, rain, new int[] {1}, u.cfg);
        // Until the observation is projected, heuristics, pruning and elimination are all refused.
        refused(UnsupportedOperationException.class, steps::initializeHeuristics);
        refused(UnsupportedOperationException.class, () -> steps.pruneIrrelevantVariables(true));
        refused(UnsupportedOperationException.class, () -> steps.eliminate(u.umbrella));
        steps.projectObservation(u.weather);
        steps.initializeHeuristics();
        // Forecast is a parent of the decision Umbrella, so it can't be eliminated while Umbrella
        // remains.
        assertFalse(steps.canBeEliminated(u.forecast));
        refused(IllegalArgumentException.class, () -> steps.eliminate(u.forecast));
        refused(UnsupportedOperationException.class, steps::normalize);
        refused(UnsupportedOperationException.class, steps::getResult);
        // This clone is taken before Umbrella is eliminated; later checks show that it keeps its
        // own state.
        PolicyStepByStep copy = steps.clone();

        FactorDecision decisionFunction = steps.eliminate(u.umbrella);
        assertEquals("Umbrella()", decisionFunction.getInterpretation(false));
        assertTrue(steps.canBeEliminated(u.forecast));
        assertFalse(copy.canBeEliminated(u.forecast));
        // Evidence query taken after Umbrella's elimination: its eliminate(Umbrella) returns a
        // factor, while the one from the earlier clone returns null.
        QueryStepByStep evidence = steps.getEvidenceQuery();
        evidence.initializeHeuristics();
        assertNotNull(evidence.eliminate(u.umbrella));
        evidence.eliminate(u.forecast);
        // normalize is refused on the evidence query; after multiply the result is P(Weather =
        // index 1) = 0.3.
        refused(UnsupportedOperationException.class, evidence::normalize);
        evidence.multiply();
        assertEquals(0.3, evidence.getResult().getFactor().getValue(0), 1e-12);

        // Eliminating Forecast yields no decision function, hence null.
        assertNull(steps.eliminate(u.forecast));
        // normalize needs multiply to have run first.
        refused(UnsupportedOperationException.class, steps::normalize);
        steps.multiply();
        steps.normalize();
        Policy.Result result = steps.getResult();
        // The expected utility given the observation, after normalization, is 70.
        assertEquals(70, result.normFactor.getValue(0), 1e-12);
        assertEquals(policy(Arrays.asList(new PolicyCompute(dn, rain, new int[] {1}, u.cfg).getResult().getPolicy(true)).iterator()),
                policy(steps.getPartialPolicy(true)));
        // undo reverts the normalization, so the result is unavailable until normalize runs again.
        steps.undo();
        refused(UnsupportedOperationException.class, steps::getResult);
        steps.normalize();
        assertEquals(70, steps.getResult().normFactor.getValue(0), 1e-12);

        QueryStepByStep early = copy.getEvidenceQuery();
        early.initializeHeuristics();
        assertNull(early.eliminate(u.umbrella));
        early.eliminate(u.forecast);
        early.multiply();
        assertEquals(0.3, early.getResult().getFactor().getValue(0), 1e-12);
        // The result lists both eliminations in the order performed and no pruned variables.
        assertTrue(result.toString(false, true, true).contains("Elimination ordering: Umbrella Forecast\nPruned variables:\n"));
    }

    @Test
    public void pruningAnIrrelevantVariable() throws Exception {
        Variable extra = FactorTest.variable("Extra", "e1", "e2");
        Factor[] factors = Arrays.copyOf(u.factors, 3);
        // Extra has Weather as its only parent and no variable depends on it, so it is irrelevant
        // to the utility.
        factors[2] = new FactorCPT(new Variable[] {u.weather, extra}, false, 1, new double[] {0.5, 0.5, 0.1, 0.9}, false, 0);
        DecisionNetwork dn = new DecisionNetworkFromFactors("Umbrella", new Variable[] {u.weather, u.forecast, u.umbrella, extra},
                factors, u.parents, u.utility, u.cfg);
        PolicyStepByStep steps = new PolicyStepByStep(dn, new Variable[0], new int[0], u.cfg);
        // With no evidence to project, heuristics are refused until pruning has run.
        refused(UnsupportedOperationException.class, steps::initializeHeuristics);
        Iterator<Variable> pruned = steps.pruneIrrelevantVariables(true);
        assertEquals(extra, pruned.next());
        assertFalse(pruned.hasNext());
        // Pruning runs only once.
        refused(UnsupportedOperationException.class, () -> steps.pruneIrrelevantVariables(false));
        steps.initializeHeuristics();
        // Once pruned, Extra can't be eliminated.
        refused(IllegalArgumentException.class, () -> steps.eliminate(extra));
        steps.eliminate(u.weather);
        // undo restores the state from before Weather's elimination, so the same elimination can
        // be repeated.
        steps.undo();
        steps.eliminate(u.weather);
        steps.eliminate(u.umbrella);
        steps.eliminate(u.forecast);
        // After every variable is eliminated, multiply is refused, yet getResult already holds the
        // expected utility of 77.
        refused(UnsupportedOperationException.class, steps::multiply);
        Policy.Result result = new PolicyCompute(dn, new Variable[0], new int[0], u.cfg).getResult();
        assertEquals(77, steps.getResult().normFactor.getValue(0), 1e-12);
        assertEquals(policy(steps.getPartialPolicy(false)), policy(Arrays.asList(result.getPolicy(false)).iterator()));
        assertEquals(extra, result.getPrunedVariables().next());
        assertTrue(result.toString(false, false, false).startsWith("Expected utility: 77.0\nForecast |     Umbrella?\n"));
    }

    @Test
    public void badObservationsAndImpossibleEvidence() throws Exception {
        DecisionNetwork dn = u.network("Umbrella");
        try {
            // Index 2 is outside Weather's two values; the exception message must be exactly what
            // checkInput reports.
            new PolicyCompute(dn, rain, new int[] {2}, u.cfg);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(Inference.checkInput(dn, rain, new int[] {2}, u.cfg), e.getMessage());
        }
        Factor[] factors = u.factors.clone();
        // Weather at index 1 now has probability 0, so observing it makes PolicyCompute throw
        // ArithmeticException.
        factors[0] = new FactorCPT(rain, false, 0, new double[] {1, 0}, false, 0);
        DecisionNetwork sunny = new DecisionNetworkFromFactors("Sunny", u.variables, factors, u.parents, u.utility, u.cfg);
        refused(ArithmeticException.class, () -> new PolicyCompute(sunny, rain, new int[] {1}, u.cfg));
    }
}
