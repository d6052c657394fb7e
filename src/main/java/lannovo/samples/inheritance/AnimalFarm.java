/*
 * Looks up the same five objects as AnimalClient and stores them in an Animal array and in an
 * Object array. It prints each reference with its talk result. The Object entries must be cast
 * back to Animal before talk can be called.
 */
package lannovo.samples.inheritance;

import lannovo.Registry;

public class AnimalFarm
{
  public static void main(String[] args) throws Exception
  {
    Registry.loadRegistry("lannovo-config.xml");

    /* Lookup object */
    Animal animal = (Animal)Registry.lookup(
      "p2p://animal.samples.example");
    Dog dog = (Dog)Registry.lookup("p2p://milu.samples.example");
    Cat cat = (Cat)Registry.lookup("p2p://felix.samples.example");
    Parrot parrot = (Parrot)Registry.lookup("p2p://couille.samples.example");
    MutantParrot mutantParrot = (MutantParrot)Registry.lookup(
        "p2p://coui_couille.samples.example");

	// invoke remote methods
	System.out.println("\nLet's store all animals in an Animal array and let'em talk...");
	System.out.println("--------------------------------------------------------------------------");
    // The size of 5 matches the five references looked up above; the loops below would hit null if
    // a slot were left unset.
    Animal [] farm = new Animal[5];
    farm[0]=animal;
    farm[1]=dog;
    farm[2]=cat;
    farm[3]=parrot;
    farm[4]=mutantParrot;

    for (Animal a : farm) {
      // String concatenation uses each reference's toString, so the printed description depends on
      // what the looked-up object returns.
      System.out.println("I am a " + a + " and I am talking: " + a.talk());
	}

    System.out.println("\nLet's store all animals in a Truck and let'em talk...");
	System.out.println("--------------------------------------------------------------------------");
    Object [] truck = new Object[5];
    truck[0]=animal;
    truck[1]=dog;
    truck[2]=cat;
    truck[3]=parrot;
    truck[4]=mutantParrot;

    for (Object o : truck) {
      // The cast is needed because Object has no talk; every entry implements Animal, so it
      // succeeds.
      System.out.println("I am a " + o + " and I am talking: " +((Animal) o).talk());
    }

    System.out.println("\n");

    // The truck holds the same five references, so closing through farm closes each object exactly
    // once.
    for (Animal a : farm) {
      a.close();
    }


    System.exit(0);
  }
}
