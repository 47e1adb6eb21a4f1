/*
 * Computes a probability of evidence by variable elimination, one caller-driven step at a time,
 * starting from variables and factors that were already pruned and projected. The constructor
 * copies the inputs into the shared state and adds the decision functions of unpruned decisions as
 * factors. initializeHeuristics must run once before any eliminate call, and it moves every
 * remaining factor into an unordered factor store. Each eliminate multiplies the factors that hold
 * one variable and sums that variable out. When nothing is left to eliminate, finishElimination
 * either takes the single remaining factor as the result or flags that a multiplication step is
 * still needed, and the flag set guards which calls are allowed.
 */
package TorriRen.ve;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Computes the probability of evidence of a policy computation one step at a time. Pruning and
 * projection are behind it: it starts at initializeHeuristics.
 */
@NotThreadSafe
public final class QueryStepByStep extends InferenceStepByStep<FactorStoreIndexedBN, Factor, Query.Result> {
	/**
	 * @param variables the variables left after pruning
	 * @param factors the projected probability factors
	 * @param policy the decision functions computed so far; those of pruned decisions are left out
	 */
	public QueryStepByStep(DecisionNetwork decisionNetwork, LinkedList<Variable> variables, boolean pruningPossible,
			List<Variable> prunedVariables, LinkedList<Variable> observedVars, LinkedList<Factor> factors,
			FactorDecision[] policy, Configuration configuration) {
		super(decisionNetwork, configuration);
		state.result = new Query.Result();
		state.result.prunedVariables.addAll(prunedVariables);
		// The lists are copied, so clearing remainingFactors later leaves the caller's lists
		// untouched.
		state.variables = new LinkedList<Variable>(variables);
		state.observedVars = new LinkedList<Variable>(observedVars);
		state.remainingFactors = new LinkedList<Factor>(factors);
		for (FactorDecision decisionFunction : policy) {
			// Decision functions join as ordinary factors; one whose decision was pruned is
			// skipped, matched by variable id through Variable.equals.
			if (!prunedVariables.contains(decisionFunction.getChild())) state.remainingFactors.add(decisionFunction);
		}
		state.removedFactors = new LinkedList<Factor>();
		state.computedFactors = new LinkedList<Factor>();
		state.oldFactors = new LinkedList<Factor>();
		state.flags = EnumSet.of(Flags.EVIDENCE_QUERY);
		// Pruning happened before construction, so where it was possible both flags are set at
		// once.
		if (pruningPossible) state.flags.addAll(EnumSet.of(Flags.PRUNING_POSSIBLE, Flags.PRUNING_DONE));
	}

	private QueryStepByStep(QueryStepByStep query) {
		super(query);
	}

	@Override
	public Iterator<Variable> pruneIrrelevantVariables(boolean prune) {
		throw new UnsupportedOperationException("Pruning has been done before the query of evidence.");
	}

	@Override
	public void projectObservation(Variable variableObserved) {
		throw new UnsupportedOperationException("Observations have been projected before the query of evidence.");
	}

	@Override
	public void initializeHeuristics() {
		if (state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics have been already initialized.");
		}

		save(Operations.INITIALIZATION);
		// observedVars is passed as an id-sorted copy, while the list itself keeps its insertion
		// order.
		Variable[] toEliminate = Inference.determineToEliminate(state.variables.iterator(), state.variables.size(),
				Variable.sort(state.observedVars.toArray(new Variable[0])));
		state.factorStoreST = new FactorStoreUnordered(toEliminate, state.remainingFactors.iterator(),
				state.remainingFactors.size());
		// After this only the store holds the factors.
		state.remainingFactors.clear();
		state.flags.add(Flags.HEURISTICS_INITIALIZED);
		if (state.factorStoreST.hasNext()) {
			state.flags.add(Flags.ELIMINATION_NECESSARY);
		} else {
			// With nothing to eliminate, ELIMINATION_NECESSARY stays unset, so any later eliminate
			// call throws.
			finishElimination();
		}
	}

	/**
	 * Sums the variable out of the factors that hold it.
	 * @return the new factor, or null where no factor holds the variable
	 */
	@Override
	public Factor eliminate(Variable variable) {
		if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
		}
		if (!state.flags.contains(Flags.ELIMINATION_NECESSARY)
				|| state.flags.contains(Flags.ELIMINATION_DONE)) {
			throw new UnsupportedOperationException("All variables have been already eliminated.");
		}
		if (!state.factorStoreST.toEliminate.contains(variable)) {
			throw new IllegalArgumentException("Variable " + variable + " can not be eliminated.");
		}

		save(Operations.ELIMINATION);
		// getFactorsRemoved is read before next is called, so oldFactors gains what the store
		// reported before this step.
		for (Iterator<Factor> iterator = getFactorsRemoved(); iterator.hasNext();) {
			state.oldFactors.add(iterator.next());
		}
		state.factorStoreST.next(variable);
		Factor product = FactorTimes.product(state.factorStoreST.enumFactorsRemoved());
		Factor newFactor = null;
		// Where no factor holds the variable the product is null, nothing is added to the store
		// and null is returned.
		if (product != null) {
			newFactor = FactorSumOut.create(product, new Variable[] {variable}, configuration.getFactorSavingForTracing());
			state.factorStoreST.addFactorComputed(newFactor);
		}
		state.flags.add(Flags.ELIMINATION_STARTED);
		// The last elimination sets ELIMINATION_DONE, which makes any further eliminate call
		// throw.
		if (!state.factorStoreST.hasNext()) {
			state.flags.add(Flags.ELIMINATION_DONE);
			finishElimination();
		}
		return newFactor;
	}

	/**
	 * With several factors left multiplication is necessary, else the one left is the result.
	 */
	private void finishElimination() {
		FactorStoreUnordered store = state.factorStoreST;
		// Example: two final factors plus a computed one count 3, so MULTIPLICATION_NECESSARY is
		// set and result.factor stays unset; one computed factor and no final ones count 1, and
		// that factor becomes the result.
		if (store.getNumFactorsFinal() + (store.existsFactorComputed() ? 1 : 0) > 1) {
			state.flags.add(Flags.MULTIPLICATION_NECESSARY);
		} else {
			state.result.factor = store.existsFactorComputed() ? store.factorComputed() : store.enumFactorsFinal().next();
		}
	}

	@Override
	public void normalize() {
		throw new UnsupportedOperationException("The probability of evidence is not normalized.");
	}

	@Override
	public QueryStepByStep getEvidenceQuery() {
		throw new UnsupportedOperationException("This is the query of evidence.");
	}

	@Override
	public QueryStepByStep clone() {
		return new QueryStepByStep(this);
	}
}
