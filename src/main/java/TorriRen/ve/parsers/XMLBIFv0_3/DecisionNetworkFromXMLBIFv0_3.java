/*
 * Converts between XMLBIF 0.3 text and decision networks. Reading parses the XML once, then builds
 * each NETWORK on its own in two passes: VARIABLE elements first, so that every DEFINITION can
 * then resolve its FOR and GIVEN names through a map. The collected variables, factors,
 * parentless-table decisions and utility are handed together to DecisionNetworkFromFactors.
 * Writing emits the variables and the utility variable first, then a DEFINITION for each factor,
 * one for each decision that has no factor, and one for the utility. Tables are laid out over
 * (GIVEN..., FOR) in both directions, and each property is written in the text form the reader
 * parses.
 */
package TorriRen.ve.parsers.XMLBIFv0_3;

import TorriRen.ve.Configuration;
import TorriRen.ve.DecisionNetwork;
import TorriRen.ve.Factor;
import TorriRen.ve.FactorCPT;
import TorriRen.ve.FactorDirected;
import TorriRen.ve.FactorUtility;
import TorriRen.ve.Variable;
import TorriRen.ve.VariableDecision;
import TorriRen.ve.VariableNature;
import TorriRen.ve.domains.DomainStored;
import TorriRen.ve.parsers.factors.DecisionNetworkFromFactors;
import TorriRen.ve.properties.Property;
import TorriRen.ve.properties.PropertyGeneric;
import TorriRen.ve.properties.PropertyPosition;
import TorriRen.ve.tools.Pair;
import TorriRen.ve.tools.Triple;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads and writes decision networks in the XMLBIF 0.3 format. A nature variable's TABLE lists its
 * probabilities over (GIVEN..., FOR), the last varying fastest; a decision's DEFINITION without
 * TABLE gives its parents, one with a TABLE a fixed policy; the utility's gives its values over the
 * GIVEN variables.
 */
public final class DecisionNetworkFromXMLBIFv0_3 {
	/**
	 * Splits TABLE text on runs of any whitespace, so values may be spread over lines or tabs; the
	 * text is trimmed first, so no empty leading token appears.
	 */
	private static final Pattern WHITESPACE = Pattern.compile("\\s+");
	/**
	 * Matches texts such as "position = (10, -5)", capturing the two signed integers.
	 */
	private static final Pattern POSITION = Pattern.compile("position\\s*=\\s*\\(\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*\\)");

	private DecisionNetworkFromXMLBIFv0_3() {
	}

	/**
	 * Reads every NETWORK of an XMLBIF 0.3 document.
	 * @return the networks that could be built, and the message of each one that could not
	 * @throws Exception if the document cannot be read as XML
	 */
	public static Pair<List<DecisionNetwork>, List<String>> create(BufferedReader in, Configuration configuration) throws Exception {
		// getElementsByTagName finds NETWORK elements at any depth, in document order; an XML
		// parse failure escapes create, unlike failures inside one network.
		NodeList networks = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(in))
				.getElementsByTagName("NETWORK");
		List<DecisionNetwork> created = new LinkedList<DecisionNetwork>();
		List<String> errors = new LinkedList<String>();
		for (int i = 0; i < networks.getLength(); i++) {
			// Each network has its own try, so a bad one only adds a message such as "Network 2:
			// Unknown variable 'X'." while later networks are still read.
			try {
				created.add(network((Element) networks.item(i), configuration));
			} catch (Exception e) {
				errors.add("Network " + (i + 1) + ": " + e.getMessage());
			}
		}
		return new Pair<List<DecisionNetwork>, List<String>>(created, errors);
	}

	private static DecisionNetwork network(Element network, Configuration configuration) throws Exception {
		// The map serves name lookups in the DEFINITION pass, and the list keeps the declaration
		// order with each variable's properties.
		HashMap<String, Variable> variables = new HashMap<String, Variable>();
		List<Pair<Variable, Iterator<Property>>> variablesList = new LinkedList<Pair<Variable, Iterator<Property>>>();
		String utilityName = null;
		List<Property> utilityProperties = null;
		for (Element element : children(network, "VARIABLE")) {
			// getAttribute gives "" for a missing TYPE, so any type other than "utility" or
			// "decision" yields a VariableNature.
			String name = text(element, "NAME"), type = element.getAttribute("TYPE");
			// Only the utility's name and properties are kept here; its values come from the
			// DEFINITION whose FOR matches that name, and a later utility VARIABLE replaces an
			// earlier one.
			if (type.equals("utility")) {
				utilityName = name;
				utilityProperties = properties(element);
				continue;
			}
			DomainStored<String> domain = new DomainStored<String>(texts(element, "OUTCOME").toArray(new String[0]), String.class, false);
			Variable variable = type.equals("decision") ? new VariableDecision(name, domain) : new VariableNature(name, domain);
			// A later VARIABLE with the same NAME replaces the earlier one in the map, so
			// DEFINITIONs resolve to it, while both stay in variablesList.
			variables.put(name, variable);
			variablesList.add(new Pair<Variable, Iterator<Property>>(variable, properties(element).iterator()));
		}
		List<Pair<Factor, Iterator<Property>>> factors = new LinkedList<Pair<Factor, Iterator<Property>>>();
		List<Triple<VariableDecision, Variable[], Iterator<Property>>> parents = new LinkedList<Triple<VariableDecision, Variable[], Iterator<Property>>>();
		Pair<FactorUtility, Iterator<Property>> utility = null;
		for (Element element : children(network, "DEFINITION")) {
			String name = text(element, "FOR");
			List<Variable> given = new ArrayList<Variable>();
			// find throws for any GIVEN name with no VARIABLE, which aborts this network.
			for (String parent : texts(element, "GIVEN")) given.add(find(variables, parent));
			Iterator<Property> properties = properties(element).iterator();
			// With no utility VARIABLE, utilityName is null and this test is always false.
			if (name.equals(utilityName)) {
				double[] values = Arrays.stream(WHITESPACE.split(text(element, "TABLE").trim())).mapToDouble(Double::parseDouble).toArray();
				utility = new Pair<FactorUtility, Iterator<Property>>(new FactorUtility(given.toArray(new Variable[0]), false,
						values, false, utilityName), utilityProperties.iterator());
				continue;
			}
			Variable child = find(variables, name);
			// A decision DEFINITION without TABLE only states the decision's parents; with a TABLE
			// it is read like a chance variable's table.
			if (child instanceof VariableDecision && children(element, "TABLE").isEmpty()) {
				parents.add(new Triple<VariableDecision, Variable[], Iterator<Property>>((VariableDecision) child,
						given.toArray(new Variable[0]), properties));
			} else {
				// Appending the child gives the order (GIVEN..., FOR), so the child index is the
				// last one; for GIVEN A and FOR B the table varies B fastest.
				given.add(child);
				factors.add(new Pair<Factor, Iterator<Property>>(new FactorCPT(given.toArray(new Variable[0]), false, given.size() - 1,
						text(element, "TABLE"), WHITESPACE, configuration.getFactorStructuredThreshold()), properties));
			}
		}
		// utility is still null when no DEFINITION named the utility.
		return new DecisionNetworkFromFactors(text(network, "NAME"), variablesList.iterator(), factors.iterator(),
				parents.iterator(), utility, properties(network).iterator(), configuration);
	}

	private static Variable find(HashMap<String, Variable> variables, String name) throws Exception {
		Variable variable = variables.get(name);
		if (variable == null) throw new Exception("Unknown variable '" + name + "'.");
		return variable;
	}

	/**
	 * Only direct children are matched, so elements nested deeper are not found.
	 */
	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new LinkedList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals(tag)) result.add((Element) node);
		}
		return result;
	}

	private static List<String> texts(Element parent, String tag) {
		List<String> result = new LinkedList<String>();
		for (Element element : children(parent, tag)) result.add(element.getTextContent().trim());
		return result;
	}

	/**
	 * The first match wins; a missing one aborts the network with a message such as "DEFINITION
	 * has no TABLE.".
	 */
	private static String text(Element parent, String tag) throws Exception {
		List<String> texts = texts(parent, tag);
		if (texts.isEmpty()) throw new Exception(parent.getTagName() + " has no " + tag + ".");
		return texts.get(0);
	}

	/**
	 * Reads "position = (x, y)" as a PropertyPosition and "name = value" as a PropertyGeneric.
	 */
	private static List<Property> properties(Element parent) {
		List<Property> result = new LinkedList<Property>();
		for (String text : texts(parent, "PROPERTY")) {
			Matcher position = POSITION.matcher(text);
			int equals = text.indexOf('=');
			// matches needs the whole text to fit, so "position = (1, 2)" gives
			// PropertyPosition(1, 2); otherwise the text splits at its first '=', so "a = b = c"
			// gives name "a" and value "b = c", and text without '=' becomes a name with an empty
			// value.
			if (position.matches())
				result.add(new PropertyPosition(Integer.parseInt(position.group(1)), Integer.parseInt(position.group(2))));
			else
				result.add(equals < 0 ? new PropertyGeneric(text, "")
						: new PropertyGeneric(text.substring(0, equals).trim(), text.substring(equals + 1).trim()));
		}
		return result;
	}

	/**
	 * @return the network as XMLBIF 0.3 text, which create reads back to the same network
	 */
	public static String saveToString(DecisionNetwork network) {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<BIF VERSION=\"0.3\">\n<NETWORK>\n");
		element(out, "", "NAME", network.getName(false));
		properties(out, "", network.properties().get());
		for (Iterator<Variable> variables = network.getVariables(); variables.hasNext();) {
			Variable variable = variables.next();
			// Every non-decision variable is written as "nature", which the reader turns back into
			// a VariableNature.
			out.append("<VARIABLE TYPE=\"").append(variable instanceof VariableDecision ? "decision" : "nature").append("\">\n");
			element(out, "\t", "NAME", variable.getName(false));
			for (Iterator<?> values = variable.getDomain().iterator(); values.hasNext();)
				element(out, "\t", "OUTCOME", values.next().toString());
			properties(out, "\t", network.variableProperties(variable).getVariableProperties().get());
			out.append("</VARIABLE>\n");
		}
		FactorUtility utility = network.getUtility();
		if (utility != null) {
			out.append("<VARIABLE TYPE=\"utility\">\n");
			element(out, "\t", "NAME", utility.getUtilityName());
			properties(out, "\t", network.utilityProperties().get());
			out.append("</VARIABLE>\n");
		}
		// Parents come first and the child last, and the factor is reordered to match, so the
		// TABLE fits the (GIVEN..., FOR) order the reader rebuilds.
		for (Iterator<Factor> factors = network.getFactors(false); factors.hasNext();) {
			Factor factor = factors.next();
			List<Variable> order = new ArrayList<Variable>();
			((FactorDirected) factor).getParents().forEachRemaining(order::add);
			Variable child = ((FactorDirected) factor).getChild();
			order.add(child);
			definition(out, child.getName(false), order.subList(0, order.size() - 1),
					factor.reorder(order.toArray(new Variable[0]), false, false),
					network.variableProperties(child).getDefinitionProperties().get());
		}
		// Decisions without a factor get a DEFINITION with GIVEN entries only, which the reader
		// takes as a parents entry rather than a table.
		for (Iterator<Variable> variables = network.getVariables(); variables.hasNext();) {
			Variable variable = variables.next();
			if (variable instanceof VariableDecision && network.variableProperties(variable).getFactorsNum() == 0) {
				List<Variable> parents = new ArrayList<Variable>();
				network.getParents(variable).forEachRemaining(parents::add);
				definition(out, variable.getName(false), parents, null,
						network.variableProperties(variable).getDefinitionProperties().get());
			}
		}
		if (utility != null) {
			List<Variable> given = new ArrayList<Variable>();
			for (int i = 0; i < utility.getVariablesNum(); i++) given.add(utility.getVariable(i));
			// The utility's values are written in its own variable order, matching the GIVEN list,
			// and its properties are already written with its VARIABLE, hence null here.
			definition(out, utility.getUtilityName(), given, utility, null);
		}
		return out.append("</NETWORK>\n</BIF>\n").toString();
	}

	/**
	 * @param table the values over (given..., child), or null
	 */
	private static void definition(StringBuilder out, String child, List<Variable> given, Factor table,
			Iterator<Property> properties) {
		out.append("<DEFINITION>\n");
		element(out, "\t", "FOR", child);
		for (Variable variable : given) element(out, "\t", "GIVEN", variable.getName(false));
		if (table != null) {
			StringBuilder values = new StringBuilder();
			for (int i = 0; i < table.getSize(); i++) values.append(i == 0 ? "" : " ").append(table.getValue(i));
			element(out, "\t", "TABLE", values.toString());
		}
		properties(out, "\t", properties);
		out.append("</DEFINITION>\n");
	}

	/**
	 * A null iterator writes nothing, as the utility DEFINITION passes.
	 */
	private static void properties(StringBuilder out, String indent, Iterator<Property> properties) {
		while (properties != null && properties.hasNext()) element(out, indent, "PROPERTY", properties.next().toString());
	}

	private static void element(StringBuilder out, String indent, String tag, String text) {
		// '&' is replaced first; done later, it would turn the "&lt;" just produced into
		// "&amp;lt;".
		out.append(indent).append("<").append(tag).append(">")
				.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(tag).append(">\n");
	}
}
