package TorriRen.ve.parsers.factors;

import TorriRen.ve.Configuration;
import TorriRen.ve.DecisionNetwork;
import TorriRen.ve.EltsIterator;
import TorriRen.ve.Factor;
import TorriRen.ve.FactorDecision;
import TorriRen.ve.FactorDirected;
import TorriRen.ve.FactorUtility;
import TorriRen.ve.Variable;
import TorriRen.ve.VariableDecision;
import TorriRen.ve.properties.Property;
import TorriRen.ve.properties.PropertyGeneric;
import TorriRen.ve.properties.PropertyPosition;
import TorriRen.ve.tools.Pair;
import TorriRen.ve.tools.Triple;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * DecisionNetworkFromFactors defines a decision (or belief) network.
 * It receives a list of factors and their properties to construct
 * a decision network.
 *
 */
public class DecisionNetworkFromFactors extends DecisionNetwork{

	
	/**
	 * Generate a decision network from required arguments.
	 * This constructor accepts all the relevant data in static array form. 
	 * @param name Name of the created network
	 * @param variables All variables in the network
	 * @param factors All factors in the network, including factors constructed from parents and conditional probability distribution
	 * @param parents Parents of all decision variables in the network
	 * @param utility Utility of the network. If this is not null, the network is treated as a decision network.
	 * @param configuration Factors are created (if not specified as type stored) as structured trees. Prune factors according to this threshold 
	 * @throws Exception in case of detected errors during the network general properties/consistency validation. 
	 */
	public DecisionNetworkFromFactors(String name, Variable[] variables, Factor[] factors, Pair<VariableDecision, Variable[]> []parents, 
									  FactorUtility utility, Configuration configuration) throws Exception {
		super(configuration);
		setName(name);
		
		// Variables are added before factors, decision parents and the utility, and
		// finishConstruction(true) runs only after everything has been added. All constructors
		// keep this order.
		for (Variable v : variables)
			addVariable(v, null);
		for (Factor f : factors)
			addFactor(f, null);
		// Variables and factors must be non-null arrays, because the for-each loops would throw
		// NullPointerException on null. A null parents array is allowed and simply skipped.
		if (parents != null)
			for (Pair<VariableDecision, Variable[]> pair1 : parents) 
				addParents(pair1.getFirstElement(), pair1.getSecondElement(), null);
		// A null utility leaves the network without a utility factor.
		if (utility != null)
			addUtility(utility, null);
		
		finishConstruction(true);
	}
	

	/**
	 * creates a decision network with the same content as the passed network and new policy. 
	 * =copyProperties == true
	 * 	Every element in the new decision network inherits the property of its counterpart.
	 * A new policy factor without properties gets the definition properties of its child in the passed network.
	 * The network's properties are taken from networkProperties if given, otherwise from the passed network. <br>
	 * <br>
	 * =copyProperties == false
	 * The network's properties are taken from networkProperties only.
	 * The variables, factors and utility get no properties; the policy factors keep their own. <br>
	 * <br>
	 * 	
	 * @param decisionNetwork decisionNetwork's content need to be saved.
	 * @param policy Policy of the new decisionNetwork to construct.
	 * @param networkProperties Network's PropertiesIterator for the new decisionNetwork, may be null.
	 * @param copyProperties mark that the passed decisionNetwork's variable, utility properties should be saved in the new decisionNetwork
	 * @param configuration Configuration 	
	 * @throws Exception Will throw exception be error occur in the process
	 */
	public DecisionNetworkFromFactors(DecisionNetwork decisionNetwork, Pair<FactorDecision, Iterator<Property>>[] policy, Iterator<Property> networkProperties, boolean copyProperties, Configuration configuration) throws Exception {
		super(configuration);
		// The copy is named after the source network with "-bis" appended, so a network named Net
		// becomes Net-bis.
		setName(decisionNetwork.getName(false) + "-bis");
		
		if (copyProperties) {
			for (Iterator<Variable> it = decisionNetwork.getVariables(); it.hasNext(); ) {
				Variable v = it.next();
				addVariable(v, decisionNetwork.variableProperties(v).getVariableProperties().get());
			}
			for (Iterator<Factor> it = decisionNetwork.getFactors(false); it.hasNext(); ) {
				Factor f = it.next();
				// Every factor of the source network is cast to FactorDirected. Its properties are
				// the definition properties of its child variable in the source network.
				addFactor(f, decisionNetwork.variableProperties(((FactorDirected) f).getChild()).getDefinitionProperties().get() );
			}
			for (Pair<FactorDecision, Iterator<Property>> pair2 : policy) {
				// A policy factor without its own properties takes the definition properties of
				// its child variable in the source network.
				if (pair2.getSecondElement() == null) // if there is no properties of the policy to be saved, only give it the default property.
					addFactor(pair2.getFirstElement(), decisionNetwork.variableProperties(pair2.getFirstElement().getChild()).getDefinitionProperties().get());
				else
					addFactor(pair2.getFirstElement(), pair2.getSecondElement());
			}
			addUtility(decisionNetwork.getUtility(), decisionNetwork.utilityProperties().get());
			// When no network properties are passed, the source network's properties are copied
			// instead.
			if (networkProperties == null) // default network's properties : ditto.
				addProperties(decisionNetwork.properties().get());
			else
				addProperties(networkProperties);
		} else {
			// Without copyProperties, variables, factors and the utility are added with no
			// properties. Policy factors still receive their own, possibly null, properties.
			for (Iterator<Variable> it = decisionNetwork.getVariables(); it.hasNext(); ) {
				Variable v = it.next();
				addVariable(v, null);
			}
			for (Iterator<Factor> it = decisionNetwork.getFactors(false); it.hasNext(); ) {
				Factor f = it.next();
				addFactor(f, null);
			}
			for (Pair<FactorDecision, Iterator<Property>> pair2 : policy) {
				addFactor(pair2.getFirstElement(), pair2.getSecondElement());
			}
			addUtility(decisionNetwork.getUtility(), null);
			// Network properties are added only when an iterator is given. The source network's
			// own properties are never copied in this branch.
			if (networkProperties != null)
				while (networkProperties.hasNext())
					addProperty(networkProperties.next());
		}

		finishConstruction(true);
	}

	
	
	/**
	 * creates a decision network with the same content as the passed network and new policy, without properties. 
	 * @param decisionNetwork decisionNetwork's content need to be saved.
	 * @param policy Policy of the new decisionNetwork to construct.
	 * @param configuration Configuration 	
	 * @throws Exception Will throw exception be error occur in the process
	 */
	public DecisionNetworkFromFactors(DecisionNetwork decisionNetwork, FactorDecision[] policy, Configuration configuration) throws Exception {
		super(configuration);
		setName(decisionNetwork.getName(false) + "-bis");
		
		for (Iterator<Variable> it = decisionNetwork.getVariables(); it.hasNext(); ) {
			Variable v = it.next();
			addVariable(v, null);
		}
		for (Iterator<Factor> it = decisionNetwork.getFactors(false); it.hasNext(); ) {
			Factor f = it.next();
			addFactor(f, null);
		}
		for (FactorDecision f : policy) 
			addFactor(f, null);
		addUtility(decisionNetwork.getUtility(), null);

		finishConstruction(true);
	}
	
	
	/**
	 * creates a decision network with the same content as the passed network and new policy. 
	 * =copyProperties == true
	 * 	Every element in the new decision network inherits the property of its counterpart.
	 * A new policy factor without properties gets the definition properties of its child in the passed network.
	 * The network's properties are taken from networkProperties if given, otherwise from the passed network. <br>
	 * <br>
	 * =copyProperties == false
	 * The network's properties are taken from networkProperties only.
	 * The variables, factors and utility get no properties; the policy factors keep their own. <br>
	 * <br>
	 * 	
	 * @param decisionNetwork decisionNetwork's content need to be saved.
	 * @param policy Policy of the new decisionNetwork to construct.
	 * @param networkProperties Network's PropertiesIterator for the new decisionNetwork, may be null.
	 * @param copyProperties mark that the passed decisionNetwork's variable, utility properties should be saved in the new decisionNetwork
	 * @param configuration Configuration 	
	 * @throws Exception Will throw exception be error occur in the process
	 */
	public DecisionNetworkFromFactors(DecisionNetwork decisionNetwork, Iterator<Pair<FactorDecision, Iterator<Property>>> policy, Iterator<Property> networkProperties, boolean copyProperties, Configuration configuration) throws Exception {
		super(configuration);
		setName(decisionNetwork.getName(false) + "-bis");
		
		if (copyProperties) {
			for (Iterator<Variable> it = decisionNetwork.getVariables(); it.hasNext(); ) {
				Variable v = it.next();
				addVariable(v, decisionNetwork.variableProperties(v).getVariableProperties().get());
			}
			for (Iterator<Factor> it = decisionNetwork.getFactors(false); it.hasNext(); ) {
				Factor f = it.next();
				addFactor(f, decisionNetwork.variableProperties(((FactorDirected) f).getChild()).getDefinitionProperties().get() );
			}
			// The policy iterator is consumed here and cannot be reused by the caller.
			while (policy.hasNext()) {
				Pair<FactorDecision, Iterator<Property>> pair2 = policy.next();
				if (pair2.getSecondElement() == null) // if there is no properties of the policy to be saved, only give it the default property.
					addFactor(pair2.getFirstElement(), decisionNetwork.variableProperties(pair2.getFirstElement().getChild()).getDefinitionProperties().get());
				else
					addFactor(pair2.getFirstElement(), pair2.getSecondElement());
			}
			addUtility(decisionNetwork.getUtility(), decisionNetwork.utilityProperties().get());
			if (networkProperties == null) // default network's properties : ditto.
				addProperties(decisionNetwork.properties().get());
			else
				addProperties(networkProperties);
		} else {
			for (Iterator<Variable> it = decisionNetwork.getVariables(); it.hasNext(); ) {
				Variable v = it.next();
				addVariable(v, null);
			}
			for (Iterator<Factor> it = decisionNetwork.getFactors(false); it.hasNext(); ) {
				Factor f = it.next();
				addFactor(f, null);
			}
			while (policy.hasNext()) {
				Pair<FactorDecision, Iterator<Property>> pair2 = policy.next();
				addFactor(pair2.getFirstElement(), pair2.getSecondElement());
			}
			addUtility(decisionNetwork.getUtility(), null);
			if (networkProperties != null)
				while (networkProperties.hasNext())
					addProperty(networkProperties.next());
		}

		finishConstruction(true);
	}
	
	

	/**
	 * Generate a decision network from required arguments.
	 * This constructor accepts all the relevant data in iterator form. 
	 * @param name Name of the created network
	 * @param variables All variables in the network
	 * @param factors All factors in the network, including factors constructed from parents and conditional probability distribution
	 * @param parents Parents of all decision variables in the network
	 * @param utility Utility of the network. If this is not null, the network is treated as a decision network.
	 * @param configuration Factors are created (if not specified as type stored) as structured trees. Prune factors according to this threshold 
	 * @throws Exception in case of detected errors during the network general properties/consistency validation. 
	 */
	public DecisionNetworkFromFactors(String name, Iterator<Variable> variables, Iterator<Factor> factors, Iterator<Pair<VariableDecision, Variable[]>> parents, 
									  FactorUtility utility, Configuration configuration) throws Exception {
		super(configuration);
		setName(name);
		
		while (variables.hasNext())
			addVariable(variables.next(), null);
		while (factors.hasNext())
			addFactor(factors.next(), null);
		// Only parents and utility may be null. The variables and factors iterators are read
		// without a null check.
		if (parents != null)
			while (parents.hasNext()) {
				Pair<VariableDecision, Variable[]> pair1 = parents.next();
				addParents(pair1.getFirstElement(), pair1.getSecondElement(), null);
			}
		if (utility != null)
			addUtility(utility, null);
		
		finishConstruction(true);
	}
	

	/**
	 * Generate a decision network from required arguments.
	 * This constructor accepts all the relevant data in static array form, with properties. 
	 * @param name Name of the created network
	 * @param variables all variables in the network
	 * @param factors all factors in the network, including factors constructed from parents and conditional probability distribution
	 * @param parents parents of all decision variables in the network
	 * @param utility utility of the network. If this is not null, the network is treated as a decision network.
	 * @param networkProperties Network's general properties
	 * @param configuration Factors are created (if not specified as type stored) as structured trees. Prune factors according to this threshold
	 * @throws Exception in case of detected errors during the network general properties/consistency validation. 
	 */
	public DecisionNetworkFromFactors(String name, Pair<Variable, Iterator<Property>>[] variables, Pair<Factor, Iterator<Property>>[] factors, Triple<VariableDecision, Variable[], Iterator<Property>> []parents, 
									  Pair<FactorUtility, Iterator<Property>> utility, Iterator<Property> networkProperties, Configuration configuration) throws Exception {
		super(configuration);
		setName(name);
		
		for (Pair<Variable, Iterator<Property>> vp : variables)
			addVariable(vp.getFirstElement(), vp.getSecondElement());
		for (Pair<Factor, Iterator<Property>> fp : factors)
			addFactor(fp.getFirstElement(), fp.getSecondElement());
		// Parents may be null here, as the generated code for belief networks passes null for both
		// parents and utility.
		if (parents != null)
			for (Triple<VariableDecision, Variable[], Iterator<Property>> tri : parents)
				addParents(tri.getFirstElement(), tri.getSecondElement(), tri.getThirdElement());
		if (utility != null)
			addUtility(utility.getFirstElement(), utility.getSecondElement());
		
		// The value generateProperties writes for the network properties may be the literal null,
		// and it is passed straight to this call.
		addProperties(networkProperties);

		finishConstruction(true);
	}
	
	
	/**
	 * Generate a decision network from required arguments.
	 * This constructor accepts all the relevant data in iterator form, with properties. 
	 * @param name Name of the created network
	 * @param variables All variables in the network
	 * @param factors All factors in the network, including factors constructed from parents and conditional probability distribution
	 * @param parents Parents of all decision variables in the network
	 * @param utility Utility of the network. If this is not null, the network is treated as a decision network.
	 * @param networkProperties Network's general properties
	 * @param configuration Factors are created (if not specified as type stored) as structured trees. Prune factors according to this threshold 
	 * @throws Exception in case of detected errors during the network general properties/consistency validation. 
	 */
	public DecisionNetworkFromFactors(String name, Iterator<Pair<Variable, Iterator<Property>>> variables, Iterator<Pair<Factor, Iterator<Property>>> factors, Iterator<Triple<VariableDecision, Variable[], Iterator<Property>>> parents, 
									  Pair<FactorUtility, Iterator<Property>> utility, Iterator<Property> networkProperties, Configuration configuration) throws Exception {
		super(configuration);
		setName(name);
		
		while (variables.hasNext()) {
			Pair<Variable, Iterator<Property>> vp = variables.next();
			addVariable(vp.getFirstElement(), vp.getSecondElement());
		}
		while (factors.hasNext()) {
			Pair<Factor, Iterator<Property>> fp = factors.next();
			addFactor(fp.getFirstElement(), fp.getSecondElement());
		}
		if (parents != null)
			while (parents.hasNext()) {
				Triple<VariableDecision, Variable[], Iterator<Property>> tri = parents.next();
				addParents(tri.getFirstElement(), tri.getSecondElement(), tri.getThirdElement());
			}
		if (utility != null)
			addUtility(utility.getFirstElement(), utility.getSecondElement());
		
		addProperties(networkProperties);

		finishConstruction(true);
	}
	
	
	/**
	 * saveToString renders the passed network as the content of a .java source file.
	 * 
	 * @return The String containing the equivalent .java source file content
	 */
	public static String saveToString(DecisionNetwork network) {
		String nameOfTheNetwork = network.getName(false);
		// The name becomes the generated class name and is written unescaped into a string literal
		// further down, so it must be a valid Java identifier. Copies made by the copying
		// constructors end in "-bis", which is not an identifier part, so saving such a copy
		// always throws here.
		if (! isJavaIdentifier(nameOfTheNetwork))
			throw new java.lang.UnsupportedOperationException("Network's name \"" + nameOfTheNetwork + "\" is not a valid Java identifier!");
		
		Formatter out = new Formatter();
		out.format("%s\n", 					"import java.util.Arrays;");
		out.format("%s\n\n", 				"import java.util.Iterator;");
		out.format("%s\n", 					"import TorriRen.ve.Configuration;");
		out.format("%s\n", 					"import TorriRen.ve.DecisionNetwork;");
		out.format("%s\n", 					"import TorriRen.ve.Factor;");
		out.format("%s\n", 					"import TorriRen.ve.FactorCPT;");
		out.format("%s\n", 					"import TorriRen.ve.FactorUtility;");
		out.format("%s\n", 					"import TorriRen.ve.Variable;");
		out.format("%s\n", 					"import TorriRen.ve.VariableDecision;");
		out.format("%s\n", 					"import TorriRen.ve.VariableNature;");
		out.format("%s\n", 					"import TorriRen.ve.domains.DomainStored;");
		out.format("%s\n", 					"import TorriRen.ve.properties.Property;");
		out.format("%s\n", 					"import TorriRen.ve.properties.PropertyGeneric;");
		out.format("%s\n", 					"import TorriRen.ve.properties.PropertyPosition;");
		out.format("%s\n", 					"import TorriRen.ve.tools.Pair;");
		out.format("%s\n", 					"import TorriRen.ve.tools.Triple;");
		out.format("%s\n", 					"import TorriRen.ve.parsers.factors.DecisionNetworkFromFactors;");
		out.format("\n%s\n", "/**");
		out.format(" * Generated by TorriRen.ve.Factors.DecisionNetworkFromFactors.saveToString() from \"%s\".\n", nameOfTheNetwork);
		out.format("%s\n", " */");
		out.format("public class %s {\n", nameOfTheNetwork);
		out.format("\n\t%s\n",				"/**");
		out.format("\t%s\n",				" * @param args not used.");
		out.format("\t%s\n", 				" */");
		out.format("\t%s\n", 				"@SuppressWarnings(\"unchecked\")");
		out.format("\t%s\n", 				"public static void main(String[] args) {");
		out.format("\t\t%s\n", 				"// Set up inference configuration");
		out.format("\t\t%s\n", 				"Configuration configuration = new Configuration();");
		// Settings are taken from the saved network, so the generated program rebuilds it with the
		// same tracing flag and structured threshold.
		out.format("\t\tconfiguration.setFactorSavingForTracing(%b);\n", network.factorSavingForTracing());
		out.format("\t\tconfiguration.setFactorStructuredThreshold(%s);\n", network.factorStructuredThreshold());
		out.format("\n\t\t%s\n", 			"// Create the network");
		out.format("\t\t%s\n", 			"// Variables");
		// The array length comes from getNumVariables(). It must equal the number of variables the
		// iterator yields, or the generated code would overflow the array or leave null entries.
		out.format("\t\tPair<Variable, Iterator<Property>>[] variables = new Pair[%d]; // @SuppressWarnings(\"unchecked\")\n", network.getNumVariables());
		Iterator<Variable> it = network.getVariables();
		int i = 0;
		
		LinkedList<VariableDecision> decisionVariables = new LinkedList<VariableDecision>();
		HashMap<Variable, Integer> variableToIndex = new HashMap<Variable, Integer>();
		
		while (it.hasNext()) {
			Variable v = it.next();
			// Records each variable's position in the generated variables array before i is
			// incremented below. Factors, utility and parents then refer to variables by this
			// index, so they share the same generated Variable objects.
			variableToIndex.put(v, i);
			// Only decision variables for which getFactorsNum() is zero go into the generated
			// parents array. All other decision variables appear only through the factors loop.
			if (v instanceof VariableDecision && network.variableProperties(v).getFactorsNum() == 0)
				decisionVariables.add((VariableDecision) v);
			
			Iterator<?> ii = v.getDomain().iterator();
			Formatter domain = new Formatter();
			// Requires a non-empty domain, because the first value is read without checking
			// hasNext(). The first value is written without a leading comma and every later one
			// with a comma, for example {"a","b","c"}.
			domain.format("new DomainStored<String>(new String[]{\"%s\"", replaceWithEscapes(ii.next().toString()));
			while (ii.hasNext())
				domain.format(",\"%s\"", replaceWithEscapes(ii.next().toString()));
			domain.format("%s", "}, String.class, false)");

			// The constructor is VariableDecision for decision variables and VariableNature for
			// all others. Domain values are always written as String values, whatever their
			// original type.
			out.format("\t\t variables[%d] = new Pair<Variable, Iterator<Property>>(new Variable%s(\"%s\", %s), %s);\n", i++, (v instanceof VariableDecision) ? "Decision" : "Nature", replaceWithEscapes( v.getName(false)), 
					domain, 
					generateProperties(network.variableProperties(v).getVariableProperties().get()));
		}
		
		out.format("\n\t\t%s\n", "// Factors");
		// The length comes from getNumProbFactors(). It must match the number of factors
		// getFactors(false) yields.
		out.format("\t\tPair<Factor, Iterator<Property>>[] factors = new Pair[%d]; // @SuppressWarnings(\"unchecked\")\n", network.getNumProbFactors());
		Iterator<Factor> it1 = network.getFactors(false);
		i = 0;
		while (it1.hasNext()) {
			Factor f = it1.next();
			// A factor with no variables produces an empty array, new Variable[]{}. Otherwise the
			// first variable is written here and the remaining ones, each with a leading comma, in
			// the loop below.
			out.format("\t\t factors[%d] = new Pair<Factor, Iterator<Property>>(new FactorCPT(new Variable[]{%s", i++, (f.getVariablesNum() == 0) ? "" : "variables[" + variableToIndex.get(f.getVariable(0)) + "].getFirstElement()");
			for(int j = 1; j < f.getVariablesNum(); j++) 
				out.format(",variables[%d].getFirstElement()", variableToIndex.get(f.getVariable(j)));
			EltsIterator eit = f.iterator();
			// The first table entry is read without checking hasNext(), so the factor must have at
			// least one element. Every probability factor is cast to FactorDirected, and any other
			// kind throws ClassCastException.
			out.format("}, false, %d, new double[]{%s", ((FactorDirected) f).getChildIndex(), eit.next());
			while (eit.hasNext())
				out.format(",%s", eit.next());
			// Each factor is written as a FactorCPT that carries the network's structured
			// threshold. Its properties are the definition properties of its child variable.
			out.format("}, false, %s), %s);\n", network.factorStructuredThreshold(), generateProperties(network.variableProperties(((FactorDirected) f).getChild()).getDefinitionProperties().get()));
		}

		// The utility factor and the parents array are emitted only for decision networks. The
		// generated constructor call below must reference them under the same condition.
		if (network.isDecisionNetwork()) {
			FactorUtility utility = network.getUtility();
			out.format("\n\t\t%s\n", "// Utility factor");
			// The raw Pair creation is one reason the generated main method is annotated
			// @SuppressWarnings("unchecked").
			out.format("\t\tPair<FactorUtility,Iterator<Property>> utility = new Pair(new FactorUtility(new Variable[]{%s", (utility.getVariablesNum() == 0) ? "" : "variables[" + variableToIndex.get(utility.getVariable(0)) + "].getFirstElement()");
			for(int j = 1; j < utility.getVariablesNum(); j++) 
				out.format(",variables[%s].getFirstElement()", variableToIndex.get(utility.getVariable(j)));
			EltsIterator eit = utility.iterator();
			// As with the factors, the utility table must have at least one element, because the
			// first one is read without checking hasNext().
			out.format("}, false, new double[]{%s", eit.next());
			while (eit.hasNext())
				out.format(",%s", eit.next());
			out.format("}, false, \"%s\"), %s);\n", replaceWithEscapes(utility.getUtilityName()), generateProperties(network.utilityProperties().get()));
			
			out.format("\n\t\t%s\n", "// Parents of decision variables");
			out.format("\t\t%s", "Triple<VariableDecision, Variable[], Iterator<Property>>[] parents = new Triple[]{");
			// first1 and first2 put ", " between items but not before the first one. This keeps
			// the generated array initializers valid.
			boolean first1 = true, first2;
			for (Iterator<VariableDecision> it1d = decisionVariables.iterator(); it1d.hasNext(); ) {
				if (first1)
					first1 = false;
				else
					out.format("%s", ", ");

				VariableDecision decisionVariable = it1d.next(); 
				out.format("new Triple<VariableDecision, Variable[], Iterator<Property>>((VariableDecision) variables[%d].getFirstElement(), new Variable[]{", variableToIndex.get(decisionVariable));

				first2 = true;
				for (Iterator<Variable> it2d = network.getParents(decisionVariable); it2d.hasNext(); ) {
					if (first2)
						first2 = false;
					else
						out.format("%s", ", ");
					
					out.format("variables[%d].getFirstElement()", variableToIndex.get(it2d.next()));
				}
				
				out.format("}, %s)", generateProperties(network.variableProperties(decisionVariable).getDefinitionProperties().get()));
			}
			out.format("%s\n", "}; // @SuppressWarnings(\"unchecked\")");
		}
		
		
		
		// Chooses the local variable name used by the generated code, decisionNetwork or
		// beliefNetwork. The name must stay identical in the declaration, the assignment and the
		// two println lines.
		String networkKind = network.isDecisionNetwork() ? "decision" : "belief";
		out.format("\n\t\t%s\n", "// Network");
		out.format("\t\tDecisionNetwork %sNetwork;\n", networkKind);
		out.format("\t\t%s\n", "try {");
		if (network.isDecisionNetwork())
			out.format("\t\t\tdecisionNetwork = new DecisionNetworkFromFactors(\"%s\", variables, factors, parents, utility, %s, configuration);\n", nameOfTheNetwork, generateProperties(network.properties().get()));
		else
			out.format("\t\t\tbeliefNetwork = new DecisionNetworkFromFactors(\"%s\", variables, factors, null, null, %s, configuration);\n", nameOfTheNetwork, generateProperties(network.properties().get()));
		out.format("\t\t%s\n", "} catch (Exception e) {");
		out.format("\t\t\t%s\n", "System.out.println(\"Error: \" + e.toString());");
		out.format("\t\t\t%s\n", "return;");
		out.format("\t\t%s\n", "}");
		out.format("\t\tSystem.out.println(\"* '\" + %sNetwork.getName(false) + \"' network created.\");\n", networkKind);
		out.format("\n\t\t%s\n", 			"// Display the network on the screen");
		out.format("\t\tSystem.out.println(\"\\n\" + %sNetwork.toString(false, false)); // In expanded form, without unique id-s\n", networkKind);
		out.format("\t%s\n", "}");
		out.format("%s", 					"}");
		return out.toString();
	}


	/* ******************************************************************* */
	/* ********************** Private methods **************************** */
	/* ******************************************************************* */

	/**
	 * Is a string a java identifier?
	 * - Does it not contain any whitespace?
	 * - Does it begin with a letter?
	 * - Are all other characters in the string letters or digits?
	 * (Allowed chracters are as specified by isJavaIdentifierStart()
	 * and isJavaIdentifierPart().)
	 * @param string string to be tested
	 * @return true or false
	 */
	private static boolean isJavaIdentifier(String string) {
		int i = 0, length;
		// The length check comes first so that charAt(0) is never called on an empty string, which
		// returns false instead.
		if ((length = string.length()) == 0 || !Character.isJavaIdentifierStart(string.charAt(i)))
			return false;
		i++;
		while (i < length) {
			if (!Character.isJavaIdentifierPart(string.charAt(i)))
				return false;
			i++;
		}
		return true;
	}
	
	/**
	 * Replace " -> \" and \ -> \\ in a string.
	 * @param string original string to be converted
	 * @return string with escape characters replaced
	 */
	private static String replaceWithEscapes(String string) {
		// Backslashes must be doubled before quotes are escaped. For a"b this order gives a\"b,
		// while the reverse order would give a\\"b and end the literal early.
		return string.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	
	/**
	 * Renders a property iterator as Java source for an Iterator<Property> expression and consumes
	 * the iterator. An empty iterator yields the literal null instead of an empty list. Any
	 * property that is not a PropertyPosition is cast to PropertyGeneric, so other property kinds
	 * throw ClassCastException.
	 */
	private static String generateProperties(Iterator<Property> it) {
		if (! it.hasNext()) 
			return "null";
		
		Formatter out = new Formatter();
		out.format("Arrays.asList(new Property[]{");
		while (it.hasNext()) {
			Property p = it.next();
			if (p instanceof PropertyPosition)
				out.format("new PropertyPosition(%s, %s)", ((PropertyPosition) p).getPosX(), ((PropertyPosition) p).getPosY());
			else
				out.format("new PropertyGeneric(\"%s\", \"%s\")", replaceWithEscapes(p.getName()), replaceWithEscapes(((PropertyGeneric) p).getValue()));
			// Emits a comma only when more properties follow, so the array initializer has no
			// trailing comma.
			if (it.hasNext())
				out.format(",");
		}
		out.format("}).iterator()");
		return out.toString();
	}
}
