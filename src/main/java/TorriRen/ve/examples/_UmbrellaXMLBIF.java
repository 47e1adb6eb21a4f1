/*
 * Loads the fire.xml resource with the XMLBIF 0.3 parser and prints any strings the parser returns
 * alongside the networks. It then prints the first network as text and as the output of three
 * savers: BIF 0.10, XMLBIF 0.3 and the factor format.
 */
package TorriRen.ve.examples;

import TorriRen.ve.Configuration;
import TorriRen.ve.DecisionNetwork;
import TorriRen.ve.parsers.BIFv0_10.DecisionNetworkFromBIFv0_10;
import TorriRen.ve.parsers.XMLBIFv0_3.DecisionNetworkFromXMLBIFv0_3;
import TorriRen.ve.parsers.factors.DecisionNetworkFromFactors;
import TorriRen.ve.tools.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public class _UmbrellaXMLBIF {

    public static void main(final String[] args) {
        // Creating and setting up a configuration.
        final Configuration cfg = new Configuration();

        System.out.println("* Loading the network.");
        // create returns a Pair whose first element is the list of parsed networks and whose
        // second is a list of strings, printed below only when non-empty.
        Pair<List<DecisionNetwork>, List<String>> dncontainer = null;

        try (final BufferedReader in = new BufferedReader(new InputStreamReader(FireXMLBIF.class.getResourceAsStream("fire.xml")))) {
            dncontainer = DecisionNetworkFromXMLBIFv0_3
                    .create(in, cfg);
        } catch (final Exception e) {
            // Only the exception message is printed here, not the full toString used in the other
            // examples.
            System.out.println("Error: " + e.getMessage());
            return;
        }

        if (dncontainer.getSecondElement().size() != 0) {
            System.out.println(dncontainer.getSecondElement());
        }

        System.out
                .println("* '" + dncontainer.getFirstElement().get(0).getName(false) + "' network loaded.");
        System.out.println();
        System.out.println(dncontainer.getFirstElement().get(0).toString(false, false));
        System.out.println(DecisionNetworkFromBIFv0_10.saveToString(dncontainer.getFirstElement().get(0)));
        System.out.println(DecisionNetworkFromXMLBIFv0_3.saveToString(dncontainer.getFirstElement().get(0)));
        System.out.println(DecisionNetworkFromFactors.saveToString(dncontainer.getFirstElement().get(0)));
    }
}
