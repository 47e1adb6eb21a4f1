package TorriRen.ve;

import TorriRen.ve.domains.Domain;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.Immutable;

/**
 * Random or decision variable over a domain. Variables are equal and ordered by their unique id,
 * which grows in the order they are created.
 */
@Immutable
public abstract class Variable implements Comparable<Variable> {
    private static final AtomicLong counter = new AtomicLong();

    private final long id;
    private final String name;
    private final Domain domain;

    public Variable(String name, Domain domain) {
        this.id = counter.incrementAndGet();
        this.name = name;
        this.domain = domain;
    }

    public long getId() {
        return id;
    }

    /**
     * @param withId prefixes the name with the unique id, as in "[3]name"
     */
    public String getName(boolean withId) {
        return withId ? "[" + id + "]" + name : name;
    }

    public Domain getDomain() {
        return domain;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Variable && ((Variable) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public int compareTo(Variable other) {
        return Long.compare(id, other.id);
    }

    public String toString(boolean withId) {
        return getName(withId) + " (" + (this instanceof VariableDecision ? "decision" : "chance")
                + "): " + domain;
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * @return a sorted copy of the given variables
     */
    public static Variable[] sort(Variable[] variables) {
        Variable[] result = variables.clone();
        Arrays.sort(result);
        return result;
    }

    /**
     * Shuffles the given array in place.
     */
    public static void shuffle(Variable[] variables) {
        Collections.shuffle(Arrays.asList(variables));
    }
}
