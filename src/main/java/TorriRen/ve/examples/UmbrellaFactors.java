/*
 * Builds the umbrella decision network by hand from two chance variables, one decision variable,
 * two probability tables and a utility table, then optimizes and queries it. PolicyCompute on dn
 * yields an optimal decision function, and DecisionNetworkFromFactors combines dn with that
 * function into dn2, whose Umbrella variable QueryCompute can then query. The optimize-and-rebuild
 * step is repeated with Weather observed, replacing dn2 before the last expected-utility query.
 * Evidence is given as parallel arrays of variables and domain indices.
 */
package TorriRen.ve.examples;

import TorriRen.ve.Configuration;
import TorriRen.ve.DecisionNetwork;
import TorriRen.ve.Factor;
import TorriRen.ve.FactorCPT;
import TorriRen.ve.FactorUtility;
import TorriRen.ve.Policy;
import TorriRen.ve.PolicyCompute;
import TorriRen.ve.Query;
import TorriRen.ve.QueryCompute;
import TorriRen.ve.Variable;
import TorriRen.ve.VariableDecision;
import TorriRen.ve.VariableNature;
import TorriRen.ve.domains.DomainStored;
import TorriRen.ve.parsers.factors.DecisionNetworkFromFactors;
import TorriRen.ve.tools.Pair;

/**
 * Construction of the "Should you take an umbrella?" decision
 * network from factors, optimizing decisions and performing inference.
 */
public class UmbrellaFactors {

	public static void main(final String[] args) {
		// Creating and setting up a configuration.
		final Configuration cfg = new Configuration();
		System.out.println("\n* Configuration:");
		System.out.println(cfg.toString(false));

		// Creating decision network nodes. Chance nodes:
		Variable weather = new VariableNature("Weather", new DomainStored(
				new String[] { "Sunshine", "Rain" }, String.class, false));

		// With three Forecast states and two Weather states, the Forecast table below needs 2 x 3
		// = 6 entries.
		Variable forecast = new VariableNature("Forecast", new DomainStored(
				new String[] { "Sunny", "Cloudy", "Rainy" }, String.class,
				false));

		// ... and a decision node
		VariableDecision umbrella = new VariableDecision("Umbrella", new DomainStored(
				new String[] { "Take It", "Leave At Home" }, String.class,
				false));

		// Creating factors
		final Factor[] factors = new Factor[2];

		// Prior of Weather node:
		factors[0] = new FactorCPT(new Variable[] { weather }, false, 0,
				new double[] { 0.7, 0.3 }, false, 0.0);

		// Conditional probability of Forecast node given Weather:
		factors[1] = new FactorCPT(new Variable[] { weather, forecast }, false,
				1, new double[] { 0.7, 0.2, 0.1, 0.15, 0.25, 0.6 }, false,
				1e-15);

		// Utility factor of "Weather * Umbrella" (units are 'units of
		// happiness'):
		final FactorUtility utility = new FactorUtility(new Variable[] { weather,
				umbrella }, false, new double[] { 20, 100, 70, 0.0 }, false,
				"Satisfaction");

		// Parents of the decision node
		final Pair[] parents = { new Pair(umbrella, new Variable[] { forecast }) };

		// In the tables above, the Weather prior 0.7 + 0.3 sums to 1. The six Forecast values form
		// two rows that each sum to 1 (0.7+0.2+0.1 and 0.15+0.25+0.6), one per Weather state. The
		// utility array has one value for each of the four Weather and Umbrella pairs.
		DecisionNetwork dn = null;

		// Constructing a decision network.
		try {
			// If construction throws, the error is printed and main returns, so dn is non-null
			// after this block.
			dn = new DecisionNetworkFromFactors("Simple Umbrella Decision",
					new Variable[]{weather, forecast, umbrella}, factors, parents,
					utility, cfg);
		} catch (final Exception e) {
			System.out.println("Error: "+e.toString());
			return;
		}

		// Retrieving the name of the network
		System.out.println("* '" + dn.getName(false) + "' network created.");
		System.out.println();

		// Printing out factors & probability tables
		System.out.println(dn.toString(false, false));

		// Performing optimization on decisions
		Policy policy = null;
		Policy.Result pr = null;

		System.out.println("\n*** Optimizing decisions:");
		// Computing all decisions without observation by default:
		policy = new PolicyCompute(dn, new Variable[0], new int[0], cfg);
		// Empty evidence arrays compute the policy with nothing observed, and the parents pair
		// lets the Umbrella choice depend on Forecast.
		pr = policy.getResult();
		System.out.println("* Result:");
		System.out.println(pr.toString(false, true, false));
		
        // Creating a new decision network with a given policy:
        DecisionNetwork dn2 = null;

        try {
            // The new network is built from dn plus the decision function from getPolicy(false),
            // and dn stays in use for the second optimization below.
            dn2 = new DecisionNetworkFromFactors(dn, pr.getPolicy(false), cfg);
        } catch (final Exception e) {
            System.out.println("Error: "+e.toString());
            return;
        }
        System.out.println("\n*** New decision network with optimal decision function:");
        System.out.println(dn2.toString(false, false));

		// Querying for P(Umbrella)
		Query query = null;
		Query.Result qr = null;

		System.out.println("\n*** Querying 'Umbrella':");
		query  = new QueryCompute(new Variable[] { dn2.getVariable("Umbrella") },
		        dn2, new Variable[0], new int[0], cfg);
		qr = query.getResult();
		System.out.println("* Result:");
		System.out.println(qr.toString(false));
		
        System.out.println("\n*** Querying 'Umbrella' given observation 'Weather' = 'Rain':");
        System.out.println("* Result:");
        // Index 1 picks the second entry of Weather's domain {Sunshine, Rain}, that is Rain.
        System.out.println(new QueryCompute(new Variable[] { dn2.getVariable("Umbrella") },
                dn2, new Variable[] { dn2.getVariable("Weather") }, new int[] { 1 }, cfg).getResult().toString(false));
        
        System.out.println("\n*** Computing expected utility given observation 'Weather' = 'Rain':");
        System.out.println("* Result:");
        // This QueryCompute form takes no target variables and, per its heading, reports expected
        // utility under the evidence.
        System.out.println(new QueryCompute(dn2, new Variable[] { dn2.getVariable("Weather") },
                new int[] { 1 }, cfg).getResult().toString(false));
        
        // Optimizing decisions in the original network dn
        System.out.println("\n*** Optimizing decisions in the original network given observation 'Weather' = 'Rain':");                
        // Fixing Weather to Rain gives a policy for that observation, and the block below builds a
        // new dn2 from it, replacing the earlier one.
        policy = new PolicyCompute(dn,
                new Variable[] { dn2.getVariable("Weather") }, new int[] { 1 }, cfg);
        pr = policy.getResult();
        System.out.println("* Result:");
        System.out.println(pr.toString(false, true, false));
        
        try {
            dn2 = new DecisionNetworkFromFactors(dn, pr.getPolicy(false),
                    cfg);
        } catch (final Exception e) {
            System.out.println("Error: "+e.toString());
            return;
        }
        System.out.println("\n*** New decision network with optimal decision function (for observation 'Weather' = 'Rain'):");
        System.out.println(dn2.toString(false, false));        
        
        System.out.println("\n*** Computing expected utility in the new network given observations 'Weather' = 'Rain' and 'Umbrella' = 'Leave_At_Home':");
        System.out.println("* Result:");
        try {
            // Evidence { 1, 1 } sets Weather to Rain and Umbrella to its second state, Leave At
            // Home, and an exception here is printed before main ends.
            System.out.println(new QueryCompute(dn2, 
                    new Variable[] { dn2.getVariable("Weather"), dn2.getVariable("Umbrella")},  
                    new int[] { 1, 1 }, cfg).getResult()
                .toString(false));
        } catch (Exception e) {
            System.out.println(e.toString());
        }
	}
}
