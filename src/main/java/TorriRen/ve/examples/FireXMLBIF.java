/*
 * Loads a decision network from the fire.xml resource with the XMLBIF 0.3 parser, prints the
 * configuration and the network, then runs three QueryCompute calls on it. The calls are the
 * marginal of report, report given smoke observed, and the probability of that evidence alone.
 * Each call takes target variables, the network, parallel arrays of evidence variables and state
 * indices, and the shared Configuration.
 */
package TorriRen.ve.examples;

import TorriRen.ve.Configuration;
import TorriRen.ve.DecisionNetwork;
import TorriRen.ve.Query;
import TorriRen.ve.QueryCompute;
import TorriRen.ve.Variable;
import TorriRen.ve.parsers.XMLBIFv0_3.DecisionNetworkFromXMLBIFv0_3;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reading a Bayesian decision network from a file and performing
 * inference.
 */
public class FireXMLBIF {

	public static void main(final String[] args) {
		// Creating and setting up a configuration.
		final Configuration cfg = new Configuration();
		System.out.println("\n* Configuration:");
		System.out.println(cfg.toString(false));

		System.out.println("* Loading the network.");
		DecisionNetwork bn = null;

		// The resource is resolved next to this class, and a missing file, a parse error or an
		// empty network list at get(0) all throw inside this try. The handler then prints the
		// error and main returns before bn is used.
		try (final BufferedReader in = new BufferedReader(new InputStreamReader(FireXMLBIF.class.getResourceAsStream("fire.xml")))) {
            bn = DecisionNetworkFromXMLBIFv0_3
					.create(in, cfg).getFirstElement().get(0);
		} catch (final Exception e) {
		    System.out.println("Error: "+e.toString());
			return;
		}

		System.out.println("* '" + bn.getName(false) + "' network loaded.");
		System.out.println();
		System.out.println(bn.toString(false, false));

		// Querying for P(report) and P(report | smoke).
		Query query = null;
		Query.Result qr = null;

		System.out.println("\n*** Querying 'report':");
		query  = new QueryCompute(new Variable[] { bn.getVariable("report") },
                bn, new Variable[0], new int[0], cfg);
		qr = query.getResult();
		System.out.println("* Result:");
		System.out.println(qr.toString(false));
		
		System.out.println("\n*** Querying 'report' given observation 'smoke' = 'T':");
        // new int[1] holds a single 0, so smoke is observed at index 0 of its domain, which the
        // heading labels 'T'.
        query  = new QueryCompute(new Variable[] { bn.getVariable("report") },
                bn, new Variable[] { bn.getVariable("smoke") }, new int[1], cfg);
        System.out.println("* Result:");        
        System.out.println(query.getResult().toString(false));
        
        System.out.println("\n*** Computing probability of evidence 'smoke' = 'T':");                       
        System.out.println("* Result:");
        System.out.println(new QueryCompute(new Variable[0], bn,
                new Variable[] { bn.getVariable("smoke") }, new int[1], cfg).getResult().toString(false));
	}
}
