/*
 * Tests reading and writing XMLBIF 0.3. Networks loaded from bundled resources are saved, read
 * back and saved again, and each pass must give the same tables and identical XML. A Umbrella
 * network fixed by a policy survives the round trip with its probabilities. Malformed input shows
 * that bad networks in a file are reported by number while the good ones are still returned.
 */
package TorriRen.ve;

import static org.junit.Assert.*;

import TorriRen.ve.examples.FireXMLBIF;
import TorriRen.ve.parsers.BIFv0_10.DecisionNetworkFromBIFv0_10;
import TorriRen.ve.parsers.XMLBIFv0_3.DecisionNetworkFromXMLBIFv0_3;
import TorriRen.ve.tools.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import org.junit.Test;

public class ParserTest {
    final Configuration cfg = new Configuration();

    Pair<List<DecisionNetwork>, List<String>> read(Reader in) throws Exception {
        // create returns the networks it could build paired with messages for those it could not.
        return DecisionNetworkFromXMLBIFv0_3.create(new BufferedReader(in), cfg);
    }

    DecisionNetwork load(String resource) throws Exception {
        // The resource is looked up relative to the FireXMLBIF class, and only the first network
        // read is used.
        return read(new InputStreamReader(FireXMLBIF.class.getResourceAsStream(resource))).getFirstElement().get(0);
    }

    @Test
    public void savedFilesReadBackToTheSameNetworks() throws Exception {
        for (String resource : new String[] {"fire.xml", "umbrella.xml"}) {
            DecisionNetwork dn = load(resource);
            String xml = DecisionNetworkFromXMLBIFv0_3.saveToString(dn);
            assertTrue(xml.contains("<PROPERTY>position = (100, 50)</PROPERTY>"));
            DecisionNetwork again = read(new StringReader(xml)).getFirstElement().get(0);
            assertEquals(dn.toString(false, false), again.toString(false, false));
            // Saving the re-read network must reproduce the same text, so one round trip reaches a
            // fixed point.
            assertEquals(xml, DecisionNetworkFromXMLBIFv0_3.saveToString(again));
        }
        Umbrella u = new Umbrella();
        String xml = DecisionNetworkFromXMLBIFv0_3.saveToString(u.withPolicy());
        // The policy is written as a definition of Umbrella given Forecast, with one one-hot row
        // per Forecast value.
        assertTrue(xml, xml.contains("<FOR>Umbrella</FOR>\n\t<GIVEN>Forecast</GIVEN>\n\t<TABLE>0.0 1.0 0.0 1.0 1.0 0.0</TABLE>"));
        DecisionNetwork fixed = read(new StringReader(xml)).getFirstElement().get(0);
        Variable umbrella = fixed.getVariable("Umbrella");
        // After reading, the policy still gives Umbrella's action 0 a probability of 0.25.
        assertEquals(0.25, new QueryCompute(new Variable[] {umbrella}, fixed, new Variable[0], new int[0], cfg).getResult().getFactor().getValue(0), 1e-12);
    }

    @Test
    public void brokenNetworksAndFiles() throws Exception {
        String variables = "<VARIABLE TYPE=\"nature\"><NAME>A</NAME><OUTCOME>a</OUTCOME><OUTCOME>b</OUTCOME></VARIABLE>";
        Pair<List<DecisionNetwork>, List<String>> read = read(new StringReader("<BIF VERSION=\"0.3\">"
                + "<NETWORK><NAME>Good</NAME>" + variables + "<DEFINITION><FOR>A</FOR><TABLE>0.5 0.5</TABLE></DEFINITION></NETWORK>"
                + "<NETWORK><NAME>Short</NAME>" + variables + "<DEFINITION><FOR>A</FOR><TABLE>1</TABLE></DEFINITION></NETWORK>"
                + "<NETWORK><NAME>Unknown</NAME>" + variables + "<DEFINITION><FOR>A</FOR><GIVEN>B</GIVEN><TABLE>1</TABLE></DEFINITION></NETWORK></BIF>"));
        assertEquals("Good", read.getFirstElement().get(0).getName(false));
        assertEquals(1, read.getFirstElement().size());
        // Messages number networks from 1 and skip the good one; B appears only in GIVEN and is
        // never declared.
        assertEquals("[Network 2: Factor needs 2 values, 1 given., Network 3: Unknown variable 'B'.]", read.getSecondElement().toString());
        try {
            read(new StringReader("network Fire {}"));
            fail();
        } catch (Exception e) {
        }
        try {
            DecisionNetworkFromBIFv0_10.saveToString(load("umbrella.xml"));
            fail();
        } catch (UnsupportedOperationException e) {
        }
    }
}
