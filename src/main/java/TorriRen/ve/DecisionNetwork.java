package TorriRen.ve;

import TorriRen.ve.properties.Property;
import TorriRen.ve.tools.ItrArraySkip;
import TorriRen.ve.tools.ItrSafe;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Bayesian or decision network: variables, the factors that define them (conditional probability
 * tables and decision functions), the parents of the decisions still to optimize, a utility and
 * properties. Subclasses add the parts and then call finishConstruction.
 */
public abstract class DecisionNetwork {
	/**
	 * Properties of a variable and of its definition, and the number of factors that define it.
	 */
	public static final class VariableProperties {
		private final List<Property> variableProperties = new LinkedList<Property>();
		private final List<Property> definitionProperties = new LinkedList<Property>();
		private int factorsNum;
		private Variable[] parents = new Variable[0];

		public Supplier<Iterator<Property>> getVariableProperties() {
			return Collections.unmodifiableList(variableProperties)::iterator;
		}

		public Supplier<Iterator<Property>> getDefinitionProperties() {
			return Collections.unmodifiableList(definitionProperties)::iterator;
		}

		/**
		 * @return the number of factors that define the variable: 0 for a decision still to optimize
		 */
		public int getFactorsNum() {
			return factorsNum;
		}
	}

	private final Configuration configuration;
	private String name;
	private final LinkedHashMap<Variable, VariableProperties> variables = new LinkedHashMap<Variable, VariableProperties>();
	private final List<Factor> factors = new LinkedList<Factor>();
	private final LinkedHashMap<VariableDecision, Variable[]> decisionParents = new LinkedHashMap<VariableDecision, Variable[]>();
	private FactorUtility utility;
	private final List<Property> properties = new LinkedList<Property>();
	private final List<Property> utilityProperties = new LinkedList<Property>();

	protected DecisionNetwork(Configuration configuration) {
		this.configuration = configuration;
	}

	protected void setName(String name) {
		this.name = name;
	}

	protected void addVariable(Variable variable, Iterator<Property> variableProperties) {
		VariableProperties entry = new VariableProperties();
		add(entry.variableProperties, variableProperties);
		variables.put(variable, entry);
	}

	/**
	 * @param factor a FactorDirected, the conditional probability table or decision function of its child
	 * @param definitionProperties properties of the child's definition
	 */
	protected void addFactor(Factor factor, Iterator<Property> definitionProperties) {
		factors.add(factor);
		addDefinition(((FactorDirected) factor).getChild(), definitionProperties);
	}

	protected void addParents(VariableDecision decision, Variable[] parents, Iterator<Property> definitionProperties) {
		decisionParents.put(decision, parents.clone());
		addDefinition(decision, definitionProperties);
	}

	protected void addUtility(FactorUtility utility, Iterator<Property> utilityProperties) {
		this.utility = utility;
		add(this.utilityProperties, utilityProperties);
	}

	protected void addProperties(Iterator<Property> properties) {
		add(this.properties, properties);
	}

	protected void addProperty(Property property) {
		properties.add(property);
	}

	private void addDefinition(Variable child, Iterator<Property> definitionProperties) {
		VariableProperties entry = variables.get(child);
		if (entry != null) add(entry.definitionProperties, definitionProperties);
	}

	private static void add(List<Property> list, Iterator<Property> properties) {
		while (properties != null && properties.hasNext()) list.add(properties.next());
	}

	/**
	 * Checks the network and derives the parents of every variable.
	 * @param check whether every probability table must be a distribution within factorStructuredThreshold()
	 * @throws Exception with a plain message when the network is not consistent
	 */
	protected void finishConstruction(boolean check) throws Exception {
		List<Factor> all = new LinkedList<Factor>(factors);
		if (utility != null) all.add(utility);
		for (Factor factor : all) {
			for (Variable variable : factor.variables) {
				if (!variables.containsKey(variable))
					throw new Exception("Factor " + factor.getName(false) + " refers to variable "
							+ variable.getName(false) + ", which is not in the network.");
			}
		}
		for (Map.Entry<VariableDecision, Variable[]> entry : decisionParents.entrySet()) {
			for (Variable variable : FactorDeterministic.append(entry.getValue(), entry.getKey())) {
				if (!variables.containsKey(variable))
					throw new Exception("Parents of " + entry.getKey().getName(false) + " refer to variable "
							+ variable.getName(false) + ", which is not in the network.");
			}
			variables.get(entry.getKey()).parents = Variable.sort(entry.getValue());
		}
		for (Factor factor : factors) {
			VariableProperties entry = variables.get(((FactorDirected) factor).getChild());
			entry.factorsNum++;
			List<Variable> parents = new LinkedList<Variable>();
			((FactorDirected) factor).getParents().forEachRemaining(parents::add);
			entry.parents = Variable.sort(parents.toArray(new Variable[0]));
		}
		for (Map.Entry<Variable, VariableProperties> entry : variables.entrySet()) {
			Variable variable = entry.getKey();
			int factorsNum = entry.getValue().factorsNum;
			if (factorsNum > 1 || (factorsNum == 0 && !(variable instanceof VariableDecision)))
				throw new Exception("Variable " + variable.getName(false) + " is defined by " + factorsNum
						+ " factors instead of one.");
			if (factorsNum == 1 && decisionParents.containsKey(variable))
				throw new Exception("Decision variable " + variable.getName(false) + " has both a factor and parents.");
		}
		HashMap<Variable, Boolean> finished = new HashMap<Variable, Boolean>();
		for (Variable variable : variables.keySet()) checkAcyclic(variable, finished);
		if (check) {
			for (Factor factor : factors) {
				if (factor instanceof FactorDistribution
						&& !((FactorDistribution) factor).isDistribution(factorStructuredThreshold()))
					throw new Exception("Factor " + factor.getName(false) + " is not a probability distribution.");
			}
		}
	}

	/**
	 * Depth-first search over the parents; finished maps a variable to false while it is being visited.
	 */
	private void checkAcyclic(Variable variable, HashMap<Variable, Boolean> finished) throws Exception {
		Boolean state = finished.get(variable);
		if (state == Boolean.FALSE)
			throw new Exception("The network has a cycle through " + variable.getName(false) + ".");
		if (state == null) {
			finished.put(variable, false);
			for (Variable parent : variables.get(variable).parents) checkAcyclic(parent, finished);
			finished.put(variable, true);
		}
	}

	public String getName(boolean withId) {
		return name;
	}

	public Iterator<Variable> getVariables() {
		return Collections.unmodifiableSet(variables.keySet()).iterator();
	}

	/**
	 * @return the variable with the given name, or null
	 */
	public Variable getVariable(String name) {
		for (Variable variable : variables.keySet()) {
			if (variable.getName(false).equals(name)) return variable;
		}
		return null;
	}

	public int getNumVariables() {
		return variables.size();
	}

	/**
	 * @param withUtility whether the utility follows the probability factors
	 */
	public Iterator<Factor> getFactors(boolean withUtility) {
		List<Factor> result = new LinkedList<Factor>(factors);
		if (withUtility && utility != null) result.add(utility);
		return Collections.unmodifiableList(result).iterator();
	}

	public int getNumProbFactors() {
		return factors.size();
	}

	public FactorUtility getUtility() {
		return utility;
	}

	public boolean isDecisionNetwork() {
		return utility != null;
	}

	/**
	 * @return the parents in sorted order: the other variables of the factor that defines the
	 * variable, or the given parents of a decision
	 */
	public ItrSafe<Variable> getParents(Variable variable) {
		return new ItrArraySkip<Variable>(variables.get(variable).parents, -1);
	}

	public int getParentsNum(Variable variable) {
		return variables.get(variable).parents.length;
	}

	public VariableProperties variableProperties(Variable variable) {
		return variables.get(variable);
	}

	public Supplier<Iterator<Property>> properties() {
		return Collections.unmodifiableList(properties)::iterator;
	}

	public Supplier<Iterator<Property>> utilityProperties() {
		return Collections.unmodifiableList(utilityProperties)::iterator;
	}

	/**
	 * @return the size of the largest factor, the utility included
	 */
	public long getMaxFactorSize() {
		long max = (utility == null) ? 0 : utility.getSize();
		for (Factor factor : factors) max = Math.max(max, factor.getSize());
		return max;
	}

	public boolean factorSavingForTracing() {
		return configuration.getFactorSavingForTracing();
	}

	public double factorStructuredThreshold() {
		return configuration.getFactorStructuredThreshold();
	}

	/**
	 * @param compact whether factors are written as their interpretation instead of a table
	 */
	public String toString(boolean withId, boolean compact) {
		StringBuilder out = new StringBuilder("Network '").append(getName(withId)).append("'\nVariables:");
		for (Variable variable : variables.keySet()) out.append("\n\t").append(variable.toString(withId));
		out.append("\nFactors:");
		for (Factor factor : factors) {
			if (compact) out.append("\n\t").append(factor instanceof FactorInterpretable
					? ((FactorInterpretable) factor).getInterpretation(withId) : factor.getName(withId));
			else if (factor instanceof FactorDecision) out.append("\n").append(((FactorDecision) factor).toStringActions("\t", withId)).append("\n");
			else out.append("\n").append(factor.toString("\t", withId)).append("\n");
		}
		if (!decisionParents.isEmpty()) out.append("\nParents of decisions:");
		for (VariableDecision decision : decisionParents.keySet()) {
			out.append("\n\t").append(decision.getName(withId)).append(" <-");
			for (Variable parent : variables.get(decision).parents) out.append(" ").append(parent.getName(withId));
		}
		if (utility != null) out.append("\nUtility:\n").append(compact ? "\t" + utility.getName(withId) : utility.toString("\t", withId));
		return out.toString();
	}
}
