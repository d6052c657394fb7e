/*
 * Creates five animals that share one environment and binds each under the p2p name the clients
 * look up. It waits for a byte on standard input, then closes all five and exits.
 */
package lannovo.samples.inheritance;

import java.util.Properties;

public class AnimalServer
{

  public static void main(String[] args)
  {
    try
    {
      Properties env = lannovo.Registry.getEnvironment("lannovo-config.xml");
      System.out.println("Creating a few animals...");
      System.out.println("--------------------------------------\n");
      // AnimalImpl's constructor prints nothing, so the creation message is printed on the next
      // line.
      Animal animal = new AnimalImpl("krusty",3,3,env);
      System.out.println("[Animal - krusty] created.");
      Dog dog = new DogImpl("milu",1,1,env);
      Cat cat = new CatImpl("felix",1,2,env);
      // ParrotImpl's constructor prints nothing either, unlike the Dog, Cat and MutantParrot
      // constructors, so this class prints the message for it.
      Parrot parrot = new ParrotImpl("couille",1,2,env);
      System.out.println("[Parrot - couille] created.");
      MutantParrot mutantParrot = new MutantParrotImpl("coui_couille",3,3,env);
      System.out.println("\n--------------------------------------");
      // These five names must match the ones AnimalClient and AnimalFarm look up.
      lannovo.Registry.bind("p2p://animal.samples.example", animal);
      lannovo.Registry.bind("p2p://milu.samples.example", dog);
      lannovo.Registry.bind("p2p://felix.samples.example", cat);
      lannovo.Registry.bind("p2p://couille.samples.example", parrot);
      lannovo.Registry.bind("p2p://coui_couille.samples.example", mutantParrot);
      // Blocks until one byte is read, which keeps the bound objects serving.
      System.in.read();
      animal.close();
      dog.close();
      cat.close();
      parrot.close();
      mutantParrot.close();
      System.exit(0);
    }
    catch (Exception e)  {
      e.printStackTrace();
    }
  }
}
