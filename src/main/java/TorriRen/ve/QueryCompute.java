package TorriRen.ve;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Answers a query by variable elimination in one go.
 */
public class QueryCompute extends Query {
    private final Result result = new Result();

    /**
     * P(query | evidence) over the probability factors, decision functions included; with no query
     * variable, P(evidence).
     * @param values index of the observed value of each evidence variable
     * @throws IllegalArgumentException if the evidence is not valid
     * @throws ArithmeticException if there are query variables and the probability of evidence is 0
     */
    public QueryCompute(Variable[] query, DecisionNetwork decisionNetwork, Variable[] evidence, int[] values,
            Configuration configuration) {
        result.factor = compute(decisionNetwork, false, query, evidence, values, configuration);
        result.normFactor = (query.length == 0) ? result.factor : divide(result.factor,
                FactorSumOut.create(result.factor, result.factor.variables, false), configuration);
    }

    /**
     * Expected utility given the evidence.
     * @throws IllegalArgumentException if the evidence is not valid
     * @throws ArithmeticException if the probability of evidence is 0
     */
    public QueryCompute(DecisionNetwork decisionNetwork, Variable[] evidence, int[] values,
            Configuration configuration) {
        result.factor = compute(decisionNetwork, true, new Variable[0], evidence, values, configuration);
        result.evidenceQueryResult = new QueryCompute(new Variable[0], decisionNetwork, evidence, values,
                configuration).getResult();
        result.normFactor = divide(result.factor, result.evidenceQueryResult.getFactor(), configuration);
    }

    /**
     * Eliminates what is left in the store, in its heuristic's order, and multiplies the rest,
     * without normalizing. The given store is not changed.
     */
    public QueryCompute(FactorStoreIndexedBN store, Configuration configuration) {
        result.factor = eliminate(store.copy(), configuration);
    }

    private static Factor compute(DecisionNetwork decisionNetwork, boolean withUtility, Variable[] query,
            Variable[] evidence, int[] values, Configuration configuration) {
        String error = checkInput(decisionNetwork, evidence, values, configuration);
        if (error != null) throw new IllegalArgumentException(error);
        LinkedList<Factor> factors = new LinkedList<Factor>();
        for (Iterator<Factor> iterator = decisionNetwork.getFactors(withUtility); iterator.hasNext();) {
            Factor factor = iterator.next();
            try {
                factor = FactorObserved.projectObservation(factor, evidence, values,
                        configuration.getFactorSavingForTracing());
            } catch (IllegalArgumentException e) {
                // the factor holds no evidence variable
            }
            factors.add(factor);
        }
        Variable[] kept = new Variable[query.length + evidence.length];
        System.arraycopy(query, 0, kept, 0, query.length);
        System.arraycopy(evidence, 0, kept, query.length, evidence.length);
        Variable[] toEliminate = determineToEliminate(decisionNetwork.getVariables(),
                decisionNetwork.getNumVariables(), Variable.sort(kept));
        return eliminate(new FactorStoreIndexedBN(decisionNetwork, toEliminate, factors.iterator(), factors.size(),
                decisionNetwork.getVariables(), decisionNetwork.getNumVariables(), Heuristics.MIN_FILL), configuration);
    }

    private static Factor eliminate(FactorStoreIndexedBN store, Configuration configuration) {
        while (store.hasNext()) {
            Variable variable = store.nextVariable();
            store.remove(variable);
            Factor product = FactorTimes.product(store.enumFactorsRemoved());
            if (product != null) store.addFactorComputed(FactorSumOut.create(product, new Variable[] {variable},
                    configuration.getFactorSavingForTracing()));
        }
        LinkedList<Factor> rest = new LinkedList<Factor>();
        store.enumFactorsFinal().forEachRemaining(rest::add);
        if (store.existsFactorComputed()) rest.add(store.factorComputed());
        return FactorTimes.product(rest.iterator());
    }

    private static Factor divide(Factor factor, Factor evidence, Configuration configuration) {
        if (evidence.getValue(0) == 0.0) throw new ArithmeticException("Probability of evidence is 0.0.");
        return new FactorDivide(factor, evidence, configuration.getFactorSavingForTracing());
    }

    @Override
    public Result getResult() {
        return result;
    }
}
