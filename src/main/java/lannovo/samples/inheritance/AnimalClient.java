/*
 * Loads the registry and looks up the five objects AnimalServer binds, then prints what each one's
 * talk returns. It then assigns the Cat and then the MutantParrot to the Animal variable to show
 * that each object's own talk runs. Each object is closed once at the end.
 */
package lannovo.samples.inheritance;

import lannovo.Registry;

/**
 * Client application
 */
public class AnimalClient
{

  public static void main(String[] args) throws Exception
  {
    // Must run before any lookup below.
    Registry.loadRegistry("lannovo-config.xml");

    /* Lookup object */
    Animal animal = (Animal)Registry.lookup(
      "p2p://animal.samples.example");
    // Each cast assumes the looked-up reference implements that interface; AnimalServer binds a
    // DogImpl under this name.
    Dog dog = (Dog)Registry.lookup("p2p://milu.samples.example");
    Cat cat = (Cat)Registry.lookup("p2p://felix.samples.example");
    Parrot parrot = (Parrot)Registry.lookup("p2p://couille.samples.example");
    MutantParrot mutantParrot = (MutantParrot) Registry.lookup(
        "p2p://coui_couille.samples.example");

	// invoke remote methods
    System.out.println("\nLet the animals talk...");
	System.out.println("----------------------------------------------------------");
	System.out.println("Animal talks: "+animal.talk());
    System.out.println("Dog talks: "+dog.talk());
    System.out.println("Cat talks: "+cat.talk());
    System.out.println("Parrot talks: "+parrot.talk());
    System.out.println("Mutant parrot talks: "+mutantParrot.talk());

    System.out.println("\nPolymorphism demo: Assign a Cat to an Animal");
    System.out.println("----------------------------------------------------------");
    Animal first = animal;
    animal = cat;
    // Prints "meoooow" from CatImpl rather than AnimalImpl's "blah".
    System.out.println("Let the animal talk now: "+animal.talk());

    System.out.println("\nPolymorphism demo: Assign a Mutant Parrot to an Animal");
    System.out.println("----------------------------------------------------------");
    animal = mutantParrot;
    // Prints "cabron cabron bleaghhh", the MutantParrotImpl override, through a plain Animal
    // reference.
    System.out.println("Let the animal talk now: "+animal.talk()+"\n");

    // animal now refers to mutantParrot, so the first Animal is closed through the reference kept above.
    first.close();
    dog.close();
    cat.close();
    parrot.close();
    mutantParrot.close();

    System.exit(0);
  }
}
