package TorriRen.ve;

/**
 * Factor with a readable meaning, such as "P(C | A, B)".
 */
public interface FactorInterpretable {
    String getInterpretation(boolean withId);

    String getInterpretationFunctor();
}
