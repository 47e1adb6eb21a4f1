package TorriRen.ve.examples;

import TorriRen.ve.Variable;
import TorriRen.ve.VariableDecision;
import TorriRen.ve.VariableNature;
import TorriRen.ve.domains.DomainStored;
import TorriRen.ve.domains.predefined.DomainBoolean;

/**
 * This example describes the way to create different types of <code>Variable</code>s and outlines some important properties of these objects.
 */
public class Variables {

	public static void main(String[] args) {
		// Creating a Decision variable with the predefined boolean domain in reversed order:
		Variable decVar = new VariableDecision("decision", DomainBoolean.instanceReversed);

		// Creating a chance variable with a stored domain:
		Variable rndVar = new VariableNature("random", new DomainStored(new String[] {"Dasher", "Dancer", "Prancer", "Vixen", "Comet", "Cupid", "Donner", "Blitzen"}, String.class, false));

		// Outputting variables:
		System.out.println(decVar.toString(true));
		// The stored domain has eight values, so value indices for 'random' run from 0 to 7.
		System.out.println(rndVar.toString(true) + "\n");

		// Retrieving variables' names
		System.out.println("Name of the variable: " + rndVar.getName(true));
		// getName is called with both flag values to print both forms.
		System.out.println("Name of the variable: " + rndVar.getName(false));

		// Retrieving domain of the variable:
		System.out.println("Domain : " + rndVar.getDomain());

		// Retrieving variable's unique id:
		System.out.println("Unique id: " + rndVar.getId());

		// Retrieving variable's hash code:
		System.out.println("Hash code: " + rndVar.hashCode() + "\n");

		// Comparing the two variables for equality:
		System.out.println(rndVar.getName(true) + " = " + decVar.getName(true) + ": " + rndVar.equals(decVar) );

		// Comparing the order of the two variables:
		System.out.println(rndVar.getName(true) + " ? " + decVar.getName(true) + ": " + rndVar.compareTo(decVar) );
	}
}
