package lannovo.samples.inheritance;

import lannovo.Registry;

/**
 * Client application
 */
public class AnimalClient
{

  /**
   * Looks up five objects; AnimalServer must have bound all names first.
   */
  public static void main(String[] args) throws Exception
  {
    Registry.loadRegistry("lannovo-config.xml");

    /* Lookup object */
    Animal animal = (Animal)Registry.lookup(
      "p2p://animal.samples.example");
    // Casts must match the interface of the bound object, or a ClassCastException follows.
    Dog d = (Dog)Registry.lookup("p2p://milu.samples.example");
    Cat g = (Cat)Registry.lookup("p2p://felix.samples.example");
    Parrot l = (Parrot)Registry.lookup("p2p://couille.samples.example");
    MutantParrot lM = (MutantParrot) Registry.lookup(
        "p2p://coui_couille.samples.example");

	// invoke remote methods
    System.out.println("\nLet the animals talk...");
	System.out.println("----------------------------------------------------------");
	System.out.println("Animal talks: "+animal.talk());
    System.out.println("Dog talks: "+d.talk());
    System.out.println("Cat talks: "+g.talk());
    System.out.println("Parrot talks: "+l.talk());
    System.out.println("Mutant parrot talks: "+lM.talk());

    System.out.println("\nPolymorphism demo: Assign a Cat to an Animal");
    System.out.println("----------------------------------------------------------");
    // A Cat reference as Animal still runs CatImpl.talk, returning "meoooow".
    Animal first = animal;
    animal = g;
    System.out.println("Let the animal talk now: "+animal.talk());

    System.out.println("\nPolymorphism demo: Assign a Mutant Parrot to an Animal");
    System.out.println("----------------------------------------------------------");
    // MutantParrot reaches Animal through Parrot; talk returns the mutant text.
    animal = lM;
    System.out.println("Let the animal talk now: "+animal.talk()+"\n");

    // animal now refers to lM, so the first Animal is closed through the reference kept above.
    first.close();
    d.close();
    g.close();
    l.close();
    lM.close();

    System.exit(0);
  }
}
