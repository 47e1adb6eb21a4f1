/*
 * Computes a policy for a decision network one caller-driven step at a time. The steps run in
 * order: construction, an optional pruning of irrelevant variables, projection of observations one
 * by one, building of the heuristic factor stores, elimination of variables in an order the caller
 * picks, and a final normalization by the evidence probability when it is needed. All working data
 * sits in the inherited state object, and its flags both gate each step and record which later
 * steps are still needed. Every mutating step calls save with its operation before it changes
 * anything. Max-eliminating a decision variable yields the decision function that is stored in the
 * result.
 */
package TorriRen.ve;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import net.jcip.annotations.NotThreadSafe;

/**
 * The class keeps mutable step state in lists and sets with no synchronization, so each instance
 * must be driven from one thread.
 */
@NotThreadSafe
public final class PolicyStepByStep extends InferenceStepByStep<FactorStoreIndexedDN, FactorDecision, Policy.Result> {
	public PolicyStepByStep(DecisionNetwork decisionNetwork, Variable[] observedVars,
			int[] observedVals, Configuration configuration) {
		super(decisionNetwork, configuration);
		// Input is validated before any state is built, so a bad observation array fails
		// construction with the message from Policy.checkInput.
		String error = Policy.checkInput(decisionNetwork, observedVars, observedVals, configuration);
		if (error != null) {
			throw new IllegalArgumentException(error);
		}

		state.result = new Policy.Result(decisionNetwork, configuration);
		state.variables = new LinkedList<Variable>();
		for (Iterator<Variable> variablesIterator = decisionNetwork.getVariables(); variablesIterator.hasNext();) {
			state.variables.add(variablesIterator.next());
		}
		state.observedVars = new LinkedList<Variable>();
		// toBeObservedVars and toBeObservedVals are parallel lists. Index i of one matches index i
		// of the other, and every later removal has to drop both entries at the same index.
		state.toBeObservedVars = new LinkedList<Variable>(Arrays.asList(observedVars));
		state.toBeObservedVals = new LinkedList<Integer>();
		for (int val: observedVals) {
			state.toBeObservedVals.add(val);
		}
		state.factorsArchive = new HashMap<>();
		state.removedFactors = new LinkedList<Factor>();
		state.oldFactors = new LinkedList<Factor>();
		state.computedFactors = new LinkedList<Factor>();
		state.remainingFactors = new LinkedList<Factor>();
		// Every factor from the network is both archived by its id and queued as remaining.
		// Factors derived later are also added to the archive, so it keeps every factor ever seen.
		for (Iterator<Factor> factorsIterator = decisionNetwork.getFactors(true); factorsIterator.hasNext();) {
			Factor factor = factorsIterator.next();
			state.factorsArchive.put(factor.getId(), factor);
			state.remainingFactors.add(factor);
		}
		// Both size statistics start at the largest input factor size, and eliminate only ever
		// raises them.
		state.result.maxFactorSize = decisionNetwork.getMaxFactorSize();
		state.result.maxStoredFactorSize = decisionNetwork.getMaxFactorSize();

		state.flags = EnumSet.noneOf(Flags.class);
		if (state.toBeObservedVars.size() != 0) {
			state.flags.add(Flags.PROJECTION_NECESSARY);
		}

		state.relevantVariables = new HashSet<Variable>();
		state.observedVariables = new HashSet<Variable>();
		// Fills relevantVariables and observedVariables from the observed variables. These two
		// sets later decide which variables and factors pruning may drop.
		Policy.markRelevantNodes(this.decisionNetwork, state.toBeObservedVars.iterator(), state.relevantVariables,
				state.observedVariables);
		// For example, a network of 10 variables with only 7 relevant ones marks pruning as
		// possible. When all 10 are relevant, pruning is never offered.
		if (state.variables.size() != state.relevantVariables.size()) {
			state.flags.add(Flags.PRUNING_POSSIBLE);
		}
	}

	/**
	 * Copy constructor used by clone, which delegates all copying to the superclass.
	 */
	private PolicyStepByStep(PolicyStepByStep policy) {
		super(policy);
	}

	public Iterator<FactorDecision> getPartialPolicy(boolean allParents) {
		return Arrays.asList(state.result.getPolicy(allParents)).iterator();
	}

	@Override
	public Iterator<Variable> pruneIrrelevantVariables(boolean prune) {
		if (state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics have already been initialized. Pruning has to be done before.");
		}

		if (state.flags.contains(Flags.PROJECTION_DONE)) {
			throw new UnsupportedOperationException("Observations have already been projected. Pruning has to be done before.");
		}
		if (state.flags.contains(Flags.PROJECTION_STARTED)) {
			throw new UnsupportedOperationException("Observations are already being projected. Pruning has to be done before.");
		}

		if (state.flags.contains(Flags.PRUNING_DONE)) {
			throw new UnsupportedOperationException("Pruning has already been performed.");
		}
		if (state.flags.contains(Flags.PRUNING_SKIPPED)) {
			throw new UnsupportedOperationException("Pruning has already been skipped.");
		}
		if (!state.flags.contains(Flags.PRUNING_POSSIBLE)) {
			throw new UnsupportedOperationException("Pruning is not possible. There aren't any irrelevant variables.");
		}

		save(Operations.PRUNING);

		if (prune) {
			for (Iterator<Variable> variablesIterator = state.variables.iterator();
					variablesIterator.hasNext();) {
				Variable variable = variablesIterator.next();
				if (!state.relevantVariables.contains(variable)) {
					// Irrelevant variables leave the elimination set. A pruned decision variable
					// still gets a simple decision function over its network parents, so the
					// policy covers it.
					variablesIterator.remove();
					state.result.prunedVariables.add(variable);

					if (variable instanceof VariableDecision) {
						state.result
							.decisionToDecisionFunction.put(
									(VariableDecision) variable,
									FactorDecision.createSimple(
											(VariableDecision) variable,
											decisionNetwork.getParents(variable),
											decisionNetwork.getParentsNum(variable)));
					}
				}
			}

			// The values iterator is advanced in lockstep with the variables iterator, so both
			// lists shrink together. Example: vars [A,B,C] with vals [1,0,2] and B irrelevant
			// become [A,C] with [1,2].
			Iterator<Integer> toBeObservedValsIterator = state.toBeObservedVals.iterator();
			for (Iterator<Variable> toBeObservedVarsIterator = state.toBeObservedVars.iterator();
					toBeObservedVarsIterator.hasNext();) {
				toBeObservedValsIterator.next();
				if (!state.relevantVariables.contains(
						toBeObservedVarsIterator.next())) {
					toBeObservedVarsIterator.remove();
					toBeObservedValsIterator.remove();
				}
			}

			// Utility factors are always kept. A directed factor is dropped when its child is
			// irrelevant. When its child is observed, it is dropped if it has no other variable,
			// or if all its parents are observed.
			for (Iterator<Factor> factorIterator = state.remainingFactors.iterator();
					factorIterator.hasNext();) {
				Factor factor = factorIterator.next();
				if (!(factor instanceof FactorUtility)) {
					Variable childVariable = ((FactorDirected) factor).getChild();
					if (!state.relevantVariables.contains(childVariable)) {
						factorIterator.remove();
						state.removedFactors.add(factor);
					} else if (state.observedVariables.contains(childVariable)) {
						if (factor.getVariablesNum() == 1) {
							factorIterator.remove();
							state.removedFactors.add(factor);
						} else {
							boolean allParentsObserved = true;
							for (int i = 0; i < factor.getVariablesNum(); ++i) {
								if (i != ((FactorDirected) factor)
										.getChildIndex()) {
									Variable factorVariable = factor
											.getVariable(i);
									if (!state.observedVariables.contains(factorVariable)) {
										allParentsObserved = false;
										if (!state.relevantVariables.contains(factorVariable)) {
											factorIterator.remove();
											state.removedFactors.add(factor);
										}
										
										// Only the first unobserved parent decides. The factor is
										// dropped if that parent is irrelevant and kept otherwise,
										// and the scan stops there.
										break;
									}
								}
							}
							
							if (allParentsObserved) {
								factorIterator.remove();
								state.removedFactors.add(factor);
							}
						}
					}
				}
			}

			state.flags.add(Flags.PRUNING_DONE);
			// If pruning removed every pending observation, no projection step remains to be done.
			if (state.flags.contains(Flags.PROJECTION_NECESSARY) && (state.toBeObservedVars.size() == 0)) {
				state.flags.remove(Flags.PROJECTION_NECESSARY);
			}
		} else {
			state.flags.add(Flags.PRUNING_SKIPPED);
		}

		return state.result.getPrunedVariables();
	}

	@Override
	public void projectObservation(Variable variableObserved) {
		if (state.flags.contains(Flags.PRUNING_POSSIBLE)
				&& !state.flags.contains(Flags.PRUNING_DONE)
				&& !state.flags.contains(Flags.PRUNING_SKIPPED)) {
			throw new UnsupportedOperationException("Pruning is possible has not been performed/skipped.");
		}

		if (state.flags.contains(Flags.PROJECTION_DONE)) {
			throw new UnsupportedOperationException("All observations have already been projected.");
		}
		if (!state.flags.contains(Flags.PROJECTION_NECESSARY)) {
			throw new UnsupportedOperationException("There wasn't any observations to project.");
		}

		int index = state.toBeObservedVars.indexOf(variableObserved);
		if (index < 0) {
			throw new IllegalArgumentException("Variable "
					+ variableObserved + " can not be observed.");
		}

		Variable[] variablesObserved = { variableObserved };
		int[] valuesObserved = { state.toBeObservedVals.get(index) };

		save(Operations.PROJECTION);
		// Factors computed by the previous projection rejoin the remaining list, so projections
		// accumulate one observation at a time. The factors they replaced move into oldFactors.
		if (state.computedFactors != null) {
			state.remainingFactors.addAll(state.computedFactors);
		}
		state.computedFactors.clear();
		state.oldFactors.addAll(state.removedFactors);
		state.removedFactors.clear();

		for (Iterator<Factor> factorsIterator = state.remainingFactors.iterator();
				factorsIterator.hasNext();) {
			Factor factor = factorsIterator.next();
			// A factor for which projection throws IllegalArgumentException stays in
			// remainingFactors unchanged. Every other factor is swapped for its projected version,
			// and the original is recorded as removed.
			try {
				Factor newFactor
					= FactorObserved.projectObservation(factor,
							variablesObserved, valuesObserved,
							configuration.getFactorSavingForTracing());
				factorsIterator.remove();
				state.removedFactors.add(factor);
				state.computedFactors.add(newFactor);
				state.factorsArchive.put(newFactor.getId(), newFactor);

				if (!state.flags.contains(Flags.NORMALIZATION_NECESSARY)) {
					// Projections wrap factors repeatedly, so the chain is unwrapped to the
					// network factor. An observation on the child of a directed factor is what
					// turns normalization on.
					while (factor instanceof FactorObserved) {
						factor = ((FactorObserved) factor).getOriginalFactor();
					}
					if ((factor instanceof FactorDirected)
						&& ((FactorDirected) factor).getChild().equals(variableObserved)) {
						state.flags.add(Flags.NORMALIZATION_NECESSARY);
					}
				}
			} catch (IllegalArgumentException e) { }
		}

		state.observedVars.add(variableObserved);
		// Both parallel lists are trimmed at the same index. Projection is marked done once
		// nothing is pending.
		state.toBeObservedVars.remove(index);
		state.toBeObservedVals.remove(index);
		state.flags.add(Flags.PROJECTION_STARTED);
		if (state.toBeObservedVars.size() == 0) {
			state.flags.add(Flags.PROJECTION_DONE);
		}
	}

	@Override
	public void initializeHeuristics() {
		if (state.flags.contains(Flags.PRUNING_POSSIBLE)
				&& !state.flags.contains(Flags.PRUNING_DONE)
				&& !state.flags.contains(Flags.PRUNING_SKIPPED)) {
			throw new UnsupportedOperationException("Pruning is possible and has not been performed/skipped.");
		}

		if (state.flags.contains(Flags.PROJECTION_NECESSARY)
				&& !state.flags.contains(Flags.PROJECTION_DONE)) {
			throw new UnsupportedOperationException("Observations haven't been projected yet.");
		}
		if (state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics have been already initialized.");
		}

		save(Operations.INITIALIZATION);
		state.oldFactors.addAll(state.removedFactors);
		state.removedFactors.clear();
		state.remainingFactors.addAll(state.computedFactors);
		state.computedFactors.clear();
		Variable[] observedVariables = new Variable[state.observedVars.size()];
		state.observedVars.toArray(observedVariables);
		// The observed variables are passed as a sorted array. Together with the remaining
		// variables, they decide which variables Policy.determineToEliminate returns.
		Arrays.sort(observedVariables);
		Variable[] toEliminate
			= Policy.determineToEliminate(state.variables.iterator(),
					state.variables.size(), observedVariables);

		state.factorStoreST
			= new FactorStoreUnordered(toEliminate,
					state.remainingFactors.iterator(), state.remainingFactors.size());

		// The evidence store is built only when normalization is needed. It holds just the factors
		// whose underlying network factor is not a utility, so it covers the probability part
		// alone.
		if (state.flags.contains(Flags.NORMALIZATION_NECESSARY)) {
			state.remainingFactorsPE = new LinkedList<Factor>();
			for (Iterator<Factor> factorsIterator = state.remainingFactors.iterator();
					factorsIterator.hasNext();) {
				Factor factor = factorsIterator.next();
				Factor originalFactor = factor;
				while (originalFactor instanceof FactorObserved) {
					originalFactor = ((FactorObserved) originalFactor).getOriginalFactor();
				}

				if (!(originalFactor instanceof FactorUtility)) {
					state.remainingFactorsPE.add(factor);
				}
			}

			state.factorStorePE
				= new FactorStoreIndexedBN(decisionNetwork, toEliminate,
						state.remainingFactorsPE.iterator(), state.remainingFactorsPE.size(),
						state.variables.iterator(), state.variables.size(),
						Inference.Heuristics.MIN_FILL);
		}

		// Each heuristic store gets the same variables and factors but a different ordering
		// heuristic. eliminate keeps all of them in step with factorStoreST.
		state.min_factor_Store
			= new FactorStoreIndexedDN(decisionNetwork, toEliminate,
					state.remainingFactors.iterator(), state.remainingFactors.size(),
					state.variables.iterator(), state.variables.size(),
					Inference.Heuristics.MIN_FACTOR);
		state.min_degree_Store
		= new FactorStoreIndexedDN(decisionNetwork, toEliminate,
				state.remainingFactors.iterator(), state.remainingFactors.size(),
				state.variables.iterator(), state.variables.size(),
				Inference.Heuristics.MIN_DEGREE);
		state.min_fill_Store
		= new FactorStoreIndexedDN(decisionNetwork, toEliminate,
				state.remainingFactors.iterator(), state.remainingFactors.size(),
				state.variables.iterator(), state.variables.size(),
				Inference.Heuristics.MIN_FILL);
		state.max_cardinality_Store
		= new FactorStoreIndexedDN(decisionNetwork, toEliminate,
				state.remainingFactors.iterator(), state.remainingFactors.size(),
				state.variables.iterator(), state.variables.size(),
				Inference.Heuristics.MAX_CARDINALITY);
		state.sequential_Store
		= new FactorStoreIndexedDN(decisionNetwork, toEliminate,
				state.remainingFactors.iterator(), state.remainingFactors.size(),
				state.variables.iterator(), state.variables.size(),
				Inference.Heuristics.GIVEN);
		// Shuffling happens only after the sequential store has been built from toEliminate, so
		// that store keeps the given order while the random store sees the shuffled one.
		Variable.shuffle(toEliminate);
		state.random_Store
		= new FactorStoreIndexedDN(decisionNetwork, toEliminate,
				state.remainingFactors.iterator(), state.remainingFactors.size(),
				state.variables.iterator(), state.variables.size(),
				Inference.Heuristics.GIVEN);

		// The stores now hold the remaining factors, so the list is emptied.
		state.remainingFactors.clear();

		state.flags.add(Flags.HEURISTICS_INITIALIZED);
		// Elimination is needed while factorStoreST has a next variable. With nothing to
		// eliminate, more than one final factor means a multiplication step is still needed.
		if (state.factorStoreST.hasNext()) {
			state.flags.add(Flags.ELIMINATION_NECESSARY);
		} else {
			if (state.factorStoreST.getNumFactorsFinal() > 1) {
				state.flags.add(Flags.MULTIPLICATION_NECESSARY);
			}
		}
		if (!state.flags.contains(Flags.ELIMINATION_NECESSARY)
				&& !state.flags.contains(Flags.MULTIPLICATION_NECESSARY)
				&& !state.flags.contains(Flags.NORMALIZATION_NECESSARY)) {
			// When no step is left, the single final factor is already the result. Outside an
			// evidence query, it also serves as the normalized factor.
			state.result.factor = state.factorStoreST.enumFactorsFinal().next();
			if (!state.flags.contains(Flags.EVIDENCE_QUERY)) {
				state.result.normFactor = state.result.factor;
			}
		}
	}
	
	public boolean canBeEliminated(Variable variable) {
		if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
		}
		
		// Elimination constraints are checked against the sequential store only.
		return state.sequential_Store.canBeEliminated(variable);
	}
	
	@Override
	public FactorDecision eliminate(Variable variable) {
		if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
		}
		if (!state.flags.contains(Flags.ELIMINATION_NECESSARY)
				|| state.flags.contains(Flags.ELIMINATION_DONE)) {
			throw new UnsupportedOperationException("All variables have been already eliminated.");
		}

		save(Operations.ELIMINATION);
		// Counts how many removed factors are appended to oldFactors. If elimination fails,
		// exactly that many are popped again, for example 3 moved and 3 removed.
		int oldFactorsAdded = 0;
		for (Iterator<Factor> iterator = getFactorsRemoved(); iterator.hasNext(); ++oldFactorsAdded) {
			state.oldFactors.add(iterator.next());
		}

		try {
			if (!state.sequential_Store.canBeEliminated(variable)) {
				throw new IllegalArgumentException("Variable "
						+ variable
						 + " can not be eliminated due to constraints.");
			}

			// The constraint check comes first, so factorStoreST only advances for a legal
			// variable. Either failure rolls back the save and rethrows.
			state.factorStoreST.next(variable);
		} catch (IllegalArgumentException e) {
			undoSave();
			for (int i = 0; i < oldFactorsAdded; ++i) {
				state.oldFactors.removeLast();
			}

			throw e;
		}
		state.result.eliminationOrdering.add(variable);

		// All factors removed for this variable are multiplied left to right. For example, f1, f2
		// and f3 become Times(Times(f1,f2),f3), and the size of that product updates
		// maxFactorSize.
		Iterator<Factor> toMultiply = state.factorStoreST.enumFactorsRemoved();
		Factor product = toMultiply.next();
		while (toMultiply.hasNext()) {
			Factor nextProd = toMultiply.next();
			product = new FactorTimes(product, nextProd);
		}
		if (state.result.maxFactorSize < product.getSize())
			state.result.maxFactorSize = product.getSize();

		Factor newFac;
		FactorDecision decisionFunction;
		// A decision variable whose variable properties report no factors is maxed out, which
		// yields its decision function. The function is stored in the result and the archive, and
		// it is also given to the evidence store so a later query sees it.
		if (variable instanceof VariableDecision && decisionNetwork.variableProperties(variable).getFactorsNum() == 0) {
			newFac = FactorMax.create(product, (VariableDecision) variable, configuration.getFactorSavingForTracing());
			decisionFunction = ((FactorMax) newFac).getDecisionFunction();
			state.result.decisionToDecisionFunction.put((VariableDecision) variable, decisionFunction);
			state.factorsArchive.put(decisionFunction.getId(), decisionFunction);
			if (state.factorStorePE != null) {
				state.factorStorePE.addFactorComputed(decisionFunction);
			}
		} else {
			Variable[] sumOut = { variable };
			// Any other variable is summed out of the product, and no decision function is
			// produced.
			newFac = FactorSumOut.create(product, sumOut, configuration.getFactorSavingForTracing());
			decisionFunction = null;
		}

		// The new factor goes back into the main store and the archive, and its size updates
		// maxStoredFactorSize.
		state.factorStoreST.addFactorComputed(newFac);
		state.factorsArchive.put(newFac.getId(), newFac);
		if (state.result.maxStoredFactorSize < newFac.getSize())
			state.result.maxStoredFactorSize = newFac.getSize();

		// Every heuristic store drops the variable and receives the new factor. This keeps their
		// orderings consistent with factorStoreST for later eliminations.
		state.min_factor_Store.remove(variable);
		state.min_factor_Store.addFactorComputed(newFac);
		state.min_degree_Store.remove(variable);
		state.min_degree_Store.addFactorComputed(newFac);
		state.min_fill_Store.remove(variable);
		state.min_fill_Store.addFactorComputed(newFac);
		state.max_cardinality_Store.remove(variable);
		state.max_cardinality_Store.addFactorComputed(newFac);
		state.random_Store.remove(variable);
		state.random_Store.addFactorComputed(newFac);
		state.sequential_Store.remove(variable);
		state.sequential_Store.addFactorComputed(newFac);

		state.flags.add(Flags.ELIMINATION_STARTED);
		// After the last elimination, the final factors plus any computed factor are counted.
		// Example: one final and one computed factor make 2, so multiplication is needed; with
		// only one, it becomes the result unless normalization is pending.
		if (!state.factorStoreST.hasNext()) {
			state.flags.add(Flags.ELIMINATION_DONE);
			if ((state.factorStoreST.getNumFactorsFinal()
					+ (state.factorStoreST.existsFactorComputed() ? 1 : 0)) > 1) {
				state.flags.add(Flags.MULTIPLICATION_NECESSARY);
			}	else if (!state.flags.contains(Flags.NORMALIZATION_NECESSARY)) {
				state.result.factor = newFac;
				if (!state.flags.contains(Flags.EVIDENCE_QUERY)) {
					state.result.normFactor = state.result.factor;
				}
			}
		}

		return decisionFunction;
	}

	@Override
	public void normalize() {
		if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
		}

		if (state.flags.contains(Flags.ELIMINATION_NECESSARY)
				&& !state.flags.contains(Flags.ELIMINATION_DONE)) {
			throw new UnsupportedOperationException("Some variables have not been eliminated yet.");
		}
		if (state.flags.contains(Flags.MULTIPLICATION_NECESSARY)
				&& !state.flags.contains(Flags.MULTIPLICATION_DONE)) {
			throw new UnsupportedOperationException("Final factors have not been multiplied yet.");
		}

		if (state.flags.contains(Flags.NORMALIZATION_DONE)) {
			throw new UnsupportedOperationException("Final factors has already been normalized.");
		}
		if (!state.flags.contains(Flags.NORMALIZATION_NECESSARY)) {
			throw new UnsupportedOperationException("Normalization is not necessary.");
		}

		save(Operations.NORMALIZATION);
		for (Iterator<Factor> iterator = getFactorsRemoved(); iterator.hasNext();) {
			state.oldFactors.add(iterator.next());
		}

		if (state.flags.contains(Flags.MULTIPLICATION_DONE)) {
			state.result.factor = state.computedFactors.getLast();
		} else {
			if (state.factorStoreST.existsFactorComputed()) {
				state.result.factor = state.factorStoreST.factorComputed();
			} else {
				state.result.factor = state.factorStoreST.enumFactorsFinal().next();
			}
		}
		// The evidence store is queried through QueryCompute. The first value of the factor it
		// returns is the denominator used below.
		state.result.evidenceQueryResult
			= new QueryCompute(state.factorStorePE, configuration).getResult();

		// The first value of the evidence factor is taken as the evidence probability. If it is 0
		// the step is undone, its old factors and result included, since dividing by it is undefined.
		if (state.result.evidenceQueryResult.getFactor().iterator().next() == 0.0) {
			undo();
			throw new ArithmeticException("Probability of evidence is 0.0.");
		}

		// The normalized factor is the result factor divided by the evidence factor.
		state.result.normFactor
			= new FactorDivide(state.result.factor,
					state.result.evidenceQueryResult.getFactor(),
					configuration.getFactorSavingForTracing());

		state.factorsArchive.put(state.result.normFactor.getId(),
									state.result.normFactor);

		// The step's removed and computed lists now describe just this step: the unnormalized
		// factor went in and the normalized one came out.
		state.removedFactors.clear();
		state.removedFactors.add(state.result.factor);
		state.computedFactors.clear();
		state.computedFactors.add(state.result.normFactor);
		state.flags.add(Flags.NORMALIZATION_DONE);
	}

	@Override
	public QueryStepByStep getEvidenceQuery() {
		if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
		}
		if (!state.flags.contains(Flags.NORMALIZATION_NECESSARY)) {
			throw new UnsupportedOperationException("Query didn't involve relevant evidence.");
		}

		return new QueryStepByStep(decisionNetwork, state.variables,
				state.flags.contains(Flags.PRUNING_POSSIBLE), state.result.prunedVariables,
				state.observedVars, state.remainingFactorsPE, state.result.getPolicy(false), configuration);
	}

	@Override
	public PolicyStepByStep clone() {
		return new PolicyStepByStep(this);
	}
}
