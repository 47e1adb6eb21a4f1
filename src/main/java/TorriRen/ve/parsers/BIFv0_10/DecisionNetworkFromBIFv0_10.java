/*
 * Writes a network that has only chance variables and no utility as BIF 0.10 text. It emits a
 * network block with its properties, then one variable block per variable listing its discrete
 * values, then one probability block per factor. Each probability block names the child first and
 * then its parents, and the factor is reordered to that order before its values are written.
 */
package TorriRen.ve.parsers.BIFv0_10;

import TorriRen.ve.DecisionNetwork;
import TorriRen.ve.Factor;
import TorriRen.ve.FactorDirected;
import TorriRen.ve.Variable;
import TorriRen.ve.VariableDecision;
import TorriRen.ve.properties.Property;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes belief networks in the BIF 0.10 format.
 */
public final class DecisionNetworkFromBIFv0_10 {
	private DecisionNetworkFromBIFv0_10() {
	}

	/**
	 * Each table lists the probabilities over (child, parents...), the last varying fastest.
	 * @throws UnsupportedOperationException for a network with decisions or a utility, which the format cannot hold
	 */
	public static String saveToString(DecisionNetwork network) {
		StringBuilder out = new StringBuilder("network ").append(network.getName(false)).append(" {\n");
		properties(out, network.properties().get());
		out.append("}\n");
		for (Iterator<Variable> variables = network.getVariables(); variables.hasNext();) {
			Variable variable = variables.next();
			// Either condition refuses the whole network, and nothing written so far is returned.
			if (variable instanceof VariableDecision || network.isDecisionNetwork())
				throw new UnsupportedOperationException("BIF 0.10 cannot hold decisions or utilities.");
			out.append("variable ").append(variable.getName(false)).append(" {\n\ttype discrete[")
					.append(variable.getDomain().getSize()).append("] {");
			for (Iterator<?> values = variable.getDomain().iterator(); values.hasNext();)
				out.append(" ").append(values.next()).append(values.hasNext() ? "," : " };\n");
			properties(out, network.variableProperties(variable).getVariableProperties().get());
			out.append("}\n");
		}
		for (Iterator<Factor> factors = network.getFactors(false); factors.hasNext();) {
			Factor factor = factors.next();
			List<Variable> order = new ArrayList<Variable>();
			// Every factor is cast to FactorDirected; for child A with parents B and C the header
			// reads "probability ( A B C )".
			order.add(((FactorDirected) factor).getChild());
			((FactorDirected) factor).getParents().forEachRemaining(order::add);
			out.append("probability (");
			for (Variable variable : order) out.append(" ").append(variable.getName(false));
			out.append(" ) {\n\ttable");
			Factor table = factor.reorder(order.toArray(new Variable[0]), false, false);
			for (int i = 0; i < table.getSize(); i++) out.append(" ").append(table.getValue(i));
			out.append(";\n");
			// Definition properties are looked up through the child, order.get(0).
			properties(out, network.variableProperties(order.get(0)).getDefinitionProperties().get());
			out.append("}\n");
		}
		return out.toString();
	}

	private static void properties(StringBuilder out, Iterator<Property> properties) {
		while (properties.hasNext()) out.append("\tproperty ").append(properties.next()).append(";\n");
	}
}
