/*
 * Repeats the umbrella optimization and query sequence on a network loaded from the umbrella.xml
 * resource with the XMLBIF 0.3 parser, rather than one built from factors. After loading,
 * PolicyCompute finds the optimal decisions and DecisionNetworkFromFactors merges them into dn2.
 * QueryCompute then queries Umbrella and the expected utility there, after which the policy is
 * recomputed with Weather observed and dn2 is rebuilt from it. Variables are looked up by the
 * names Weather and Umbrella, so those names must match the file.
 */
package TorriRen.ve.examples;

import TorriRen.ve.Configuration;
import TorriRen.ve.DecisionNetwork;
import TorriRen.ve.Policy;
import TorriRen.ve.PolicyCompute;
import TorriRen.ve.Query;
import TorriRen.ve.QueryCompute;
import TorriRen.ve.Variable;
import TorriRen.ve.parsers.XMLBIFv0_3.DecisionNetworkFromXMLBIFv0_3;
import TorriRen.ve.parsers.factors.DecisionNetworkFromFactors;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class UmbrellaXMLBIF {

	public static void main(final String[] args) {		
		// Creating and setting up a configuration.
		final Configuration cfg = new Configuration();
		System.out.println("\n* Configuration:");
		System.out.println(cfg.toString(false));

		System.out.println("* Loading the network.");
		DecisionNetwork dn = null;

		// The resource is resolved relative to FireXMLBIF's package, which is this same package.
		// Any failure opening, parsing or taking the first network lands in the catch, which
		// prints and returns.
		try (final BufferedReader in = new BufferedReader(new InputStreamReader(FireXMLBIF.class.getResourceAsStream("umbrella.xml")))) {
            dn = DecisionNetworkFromXMLBIFv0_3
					.create(in, cfg).getFirstElement().get(0);
		} catch (final Exception e) {
            System.out.println("Error: "+e.toString());
			return;
		}

		System.out.println("* '" + dn.getName(false) + "' network loaded.");
		System.out.println();
		System.out.println(dn.toString(false, false));				        

		// Performing optimization on decisions
        Policy policy = null;
        Policy.Result pr = null;

        System.out.println("\n*** Optimizing decisions:");
        // Computing all decisions without observation by default:
        policy = new PolicyCompute(dn, new Variable[0], new int[0], cfg);
        // Empty variable and index arrays optimize every decision with no evidence.
        pr = policy.getResult();
        System.out.println("* Result:");
        System.out.println(pr.toString(false, true, false));

        // Creating a new decision network with a given policy:
        DecisionNetwork dn2 = null;

        try {
            // Only dn and the policy from getPolicy(false) feed the new network, so dn2 reflects
            // the decisions found just above.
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
        // Index 1 is the second state of Weather in the order the file lists it, which the
        // headings call Rain.
        System.out.println(new QueryCompute(new Variable[] { dn2.getVariable("Umbrella") },
                dn2, new Variable[] { dn2.getVariable("Weather") }, new int[] { 1 }, cfg).getResult().toString(false));
        
        System.out.println("\n*** Computing expected utility given observation 'Weather' = 'Rain':");
        System.out.println("* Result:");
        // Without target variables, this QueryCompute form reports the expected utility under the
        // given evidence, per the heading.
        System.out.println(new QueryCompute(dn2, new Variable[] { dn2.getVariable("Weather") },
                new int[] { 1 }, cfg).getResult().toString(false));
        
        // Optimizing decisions in the original network dn
        System.out.println("\n*** Optimizing decisions in the original network given observation 'Weather' = 'Rain':");                
        policy = new PolicyCompute(dn,
                new Variable[] { dn2.getVariable("Weather") }, new int[] { 1 }, cfg);
        // This second policy is computed on the original dn with Weather observed and overwrites
        // pr, and the block below rebuilds dn2 from it.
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
            // Evidence { 1, 1 } selects the second state of both Weather and Umbrella, and an
            // exception from this query is only printed.
            System.out.println(new QueryCompute(dn2, 
                    new Variable[] { dn2.getVariable("Weather"), dn2.getVariable("Umbrella")},  
                    new int[] { 1, 1 }, cfg).getResult()
                .toString(false));
        } catch (Exception e) {
            System.out.println(e.toString());
        }
	}
}
