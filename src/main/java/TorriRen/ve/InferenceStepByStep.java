package TorriRen.ve;

import TorriRen.ve.tools.Pair;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import net.jcip.annotations.NotThreadSafe;

/**
 * Base of inferences run one step at a time: pruning, projecting each observation, initializing
 * heuristics, elimination, multiplication, then normalization. Each step saves the state before it
 * changes it, so that it can be undone.
 */
@NotThreadSafe
public abstract class InferenceStepByStep<S extends FactorStoreIndexed, F, R extends Inference.Result> {
	/** Which steps are possible, necessary, started or done. */
	public enum Flags {
		PRUNING_POSSIBLE, PRUNING_DONE, PRUNING_SKIPPED, PROJECTION_NECESSARY, PROJECTION_STARTED, PROJECTION_DONE,
		HEURISTICS_INITIALIZED, ELIMINATION_NECESSARY, ELIMINATION_STARTED, ELIMINATION_DONE,
		MULTIPLICATION_NECESSARY, MULTIPLICATION_DONE, NORMALIZATION_NECESSARY, NORMALIZATION_DONE, EVIDENCE_QUERY
	}

	/** The steps. */
	public enum Operations { PRUNING, PROJECTION, INITIALIZATION, ELIMINATION, MULTIPLICATION, NORMALIZATION }

	/**
	 * Everything that a step changes.
	 */
	protected final class State {
		R result;
		LinkedList<Variable> variables, observedVars, toBeObservedVars;
		LinkedList<Integer> toBeObservedVals;
		HashMap<Long, Factor> factorsArchive;
		/** factors taken out and computed by the last step, factors of earlier steps, factors still in play */
		LinkedList<Factor> removedFactors, computedFactors, oldFactors, remainingFactors, remainingFactorsPE;
		EnumSet<Flags> flags;
		HashSet<Variable> relevantVariables, observedVariables;
		/** the store that the elimination runs in, and the store of the probability of evidence */
		FactorStoreUnordered factorStoreST;
		FactorStoreIndexedBN factorStorePE;
		/** stores that rank the variables left by each heuristic */
		S min_factor_Store, min_degree_Store, min_fill_Store, max_cardinality_Store, sequential_Store, random_Store;

		State() {
		}

		@SuppressWarnings("unchecked")
		State(State other) {
			result = (other.result == null) ? null : (R) other.result.copy();
			variables = copy(other.variables);
			observedVars = copy(other.observedVars);
			toBeObservedVars = copy(other.toBeObservedVars);
			toBeObservedVals = copy(other.toBeObservedVals);
			factorsArchive = (other.factorsArchive == null) ? null : new HashMap<Long, Factor>(other.factorsArchive);
			removedFactors = copy(other.removedFactors);
			computedFactors = copy(other.computedFactors);
			oldFactors = copy(other.oldFactors);
			remainingFactors = copy(other.remainingFactors);
			remainingFactorsPE = copy(other.remainingFactorsPE);
			flags = EnumSet.copyOf(other.flags);
			relevantVariables = (other.relevantVariables == null) ? null : new HashSet<Variable>(other.relevantVariables);
			observedVariables = (other.observedVariables == null) ? null : new HashSet<Variable>(other.observedVariables);
			factorStoreST = (other.factorStoreST == null) ? null : new FactorStoreUnordered(other.factorStoreST);
			factorStorePE = (other.factorStorePE == null) ? null : other.factorStorePE.copy();
			min_factor_Store = copy(other.min_factor_Store);
			min_degree_Store = copy(other.min_degree_Store);
			min_fill_Store = copy(other.min_fill_Store);
			max_cardinality_Store = copy(other.max_cardinality_Store);
			sequential_Store = copy(other.sequential_Store);
			random_Store = copy(other.random_Store);
		}

		private <T> LinkedList<T> copy(LinkedList<T> list) {
			return (list == null) ? null : new LinkedList<T>(list);
		}

		@SuppressWarnings("unchecked")
		private S copy(S store) {
			return (store == null) ? null : (S) store.copy();
		}
	}

	protected final DecisionNetwork decisionNetwork;
	protected final Configuration configuration;
	protected State state = new State();
	/** the state before each step, with the step, the last step first */
	private final LinkedList<Pair<Operations, State>> saved = new LinkedList<Pair<Operations, State>>();

	protected InferenceStepByStep(DecisionNetwork decisionNetwork, Configuration configuration) {
		this.decisionNetwork = decisionNetwork;
		this.configuration = configuration;
	}

	/**
	 * An independent deep copy of other.
	 */
	protected InferenceStepByStep(InferenceStepByStep<S, F, R> other) {
		decisionNetwork = other.decisionNetwork;
		configuration = other.configuration;
		state = new State(other.state);
		for (Pair<Operations, State> step : other.saved) {
			saved.add(new Pair<Operations, State>(step.getFirstElement(), new State(step.getSecondElement())));
		}
	}

	/** @return the pruned variables */
	public abstract Iterator<Variable> pruneIrrelevantVariables(boolean prune);

	public abstract void projectObservation(Variable variableObserved);

	public abstract void initializeHeuristics();

	public abstract F eliminate(Variable variable);

	public abstract void normalize();

	/** @return the computation of the probability of evidence, from the current state */
	public abstract QueryStepByStep getEvidenceQuery();

	@Override
	public abstract InferenceStepByStep<S, F, R> clone();

	/**
	 * Saves a copy of the state before the given step changes it.
	 */
	protected void save(Operations operation) {
		saved.addFirst(new Pair<Operations, State>(operation, new State(state)));
	}

	/**
	 * Drops the copy that a step which failed has saved.
	 */
	protected void undoSave() {
		saved.removeFirst();
	}

	/**
	 * Restores the state from before the last step.
	 * @throws UnsupportedOperationException if no step was done
	 */
	public void undo() {
		if (saved.isEmpty()) throw new UnsupportedOperationException("There is no step to undo.");
		state = saved.removeFirst().getSecondElement();
	}

	/**
	 * Called by a step after it saved the state.
	 * @return the factors that the step before took out
	 */
	protected Iterator<Factor> getFactorsRemoved() {
		if (saved.size() > 1 && saved.get(1).getFirstElement() == Operations.ELIMINATION)
			return state.factorStoreST.enumFactorsRemoved();
		return state.removedFactors.iterator();
	}

	/**
	 * Multiplies the factors left after the elimination.
	 */
	public void multiply() {
		if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
		}
		if (state.flags.contains(Flags.ELIMINATION_NECESSARY)
				&& !state.flags.contains(Flags.ELIMINATION_DONE)) {
			throw new UnsupportedOperationException("Some variables have not been eliminated yet.");
		}
		if (state.flags.contains(Flags.MULTIPLICATION_DONE)) {
			throw new UnsupportedOperationException("Final factors have already been multiplied.");
		}
		if (!state.flags.contains(Flags.MULTIPLICATION_NECESSARY)) {
			throw new UnsupportedOperationException("Multiplication is not necessary.");
		}

		save(Operations.MULTIPLICATION);
		for (Iterator<Factor> iterator = getFactorsRemoved(); iterator.hasNext();) {
			state.oldFactors.add(iterator.next());
		}
		state.removedFactors.clear();
		state.factorStoreST.enumFactorsFinal().forEachRemaining(state.removedFactors::add);
		if (state.factorStoreST.existsFactorComputed()) {
			state.removedFactors.add(state.factorStoreST.factorComputed());
		}
		Factor product = FactorTimes.product(state.removedFactors.iterator());
		state.computedFactors.add(product);
		state.result.factor = product;
		if (!state.flags.contains(Flags.NORMALIZATION_NECESSARY) && !state.flags.contains(Flags.EVIDENCE_QUERY)) {
			state.result.normFactor = product;
		}
		state.flags.add(Flags.MULTIPLICATION_DONE);
	}

	/**
	 * @throws UnsupportedOperationException if some step is left
	 */
	public R getResult() {
		EnumSet<Flags> flags = state.flags;
		if (!flags.contains(Flags.HEURISTICS_INITIALIZED)
				|| (flags.contains(Flags.ELIMINATION_NECESSARY) && !flags.contains(Flags.ELIMINATION_DONE))
				|| (flags.contains(Flags.MULTIPLICATION_NECESSARY) && !flags.contains(Flags.MULTIPLICATION_DONE))
				|| (flags.contains(Flags.NORMALIZATION_NECESSARY) && !flags.contains(Flags.NORMALIZATION_DONE))) {
			throw new UnsupportedOperationException("Some steps have not been done yet.");
		}
		return state.result;
	}
}
