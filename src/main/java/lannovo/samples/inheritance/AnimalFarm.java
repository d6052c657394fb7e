package lannovo.samples.inheritance;

import lannovo.Registry;

public class AnimalFarm
{
  /**
   * Same lookups as AnimalClient, but talks through Animal and Object arrays.
   */
  public static void main(String[] args) throws Exception
  {
    Registry.loadRegistry("lannovo-config.xml");

    /* Lookup object */
    Animal animal = (Animal)Registry.lookup(
      "p2p://animal.samples.example");
    Dog d = (Dog)Registry.lookup("p2p://milu.samples.example");
    Cat g = (Cat)Registry.lookup("p2p://felix.samples.example");
    Parrot l = (Parrot)Registry.lookup("p2p://couille.samples.example");
    MutantParrot lM = (MutantParrot)Registry.lookup(
        "p2p://coui_couille.samples.example");

	// invoke remote methods
	System.out.println("\nLet's store all animals in an Animal array and let'em talk...");
	System.out.println("--------------------------------------------------------------------------");
    // Size 5 matches the five lookups; each index is set before the loop.
    Animal [] farm = new Animal[5];
    farm[0]=animal;
    farm[1]=d;
    farm[2]=g;
    farm[3]=l;
    farm[4]=lM;

    for (Animal a : farm) {
      System.out.println("I am a " + a + " and I am talking: " + a.talk());
	}

    System.out.println("\nLet's store all animals in a Truck and let'em talk...");
	System.out.println("--------------------------------------------------------------------------");
    Object [] truck = new Object[5];
    truck[0]=animal;
    truck[1]=d;
    truck[2]=g;
    truck[3]=l;
    truck[4]=lM;

    for (Object o : truck) {
      // Object elements need an Animal cast to call talk; all five are Animals.
      System.out.println("I am a " + o + " and I am talking: " +((Animal) o).talk());
    }

    System.out.println("\n");

    // Closes through farm only; truck holds the same five references.
    for (Animal a : farm) {
      a.close();
    }


    System.exit(0);
  }
}
