/*
 * Generates the Java source of a skeleton class by reflection. main takes a fully qualified class
 * name, finds the interface it implements besides lannovo.EFilter, and writes
 * <SimpleName>Skel.java into the working directory. generateSkel runs a fixed sequence of writers
 * on one StringBuffer: header and fields, constructor, the interceptorEventArrived handler,
 * trigger and interface methods with their Receive…Results threads, filter registration, then
 * close/init/copy. The order of the appends is the order of the members in the output. The static
 * basicTypes and wrappers vectors are filled by main and must stay parallel by index, and clsName
 * is set by skelHeader and read later by setThreadReceiverMethod, so the header must be written
 * first.
 */
package lannovo.generation;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;

public class Filterc 
{

    /**
     * basicTypes and wrappers are parallel lists: the primitive at index n pairs with the wrapper
     * at index n, so "long" at 4 pairs with "Long" at 4. Both start empty and only main fills
     * them, so without main, find returns a negative value for every type.
     */
    static Vector basicTypes = new Vector();
    static Vector wrappers = new Vector();
    /**
     * Simple name of the processed class. skelHeader sets it, and each receiver thread's field and
     * constructor parameter type is built from it.
     */
    static String clsName;
    
    public static void main (String args[]) throws Exception
    {
        // args[0] must be a fully qualified name that Class.forName can load from the classpath;
        // calling with no argument throws ArrayIndexOutOfBoundsException.
        String name = args[0];
        StringBuffer buffer = new StringBuffer();

        // Only these six primitive names are recognised by find; a parameter or return type of any
        // other type is written as an object cast instead of being boxed or unboxed.
        basicTypes.add("int");
        basicTypes.add("char");
        basicTypes.add("double");
        basicTypes.add("float");
        basicTypes.add("long");
        basicTypes.add("boolean");
        wrappers.add("Integer");
        wrappers.add("Character");
        wrappers.add("Double");
        wrappers.add("Float");
        wrappers.add("Long");
        wrappers.add("Boolean");
        
        // Resolves the interface that the skeleton will mirror. The program stops here if the
        // class does not implement lannovo.EFilter.
        String i = getInterface(name);
        getClassName(i);
        // For a.b.Printer this yields Printer, so the output file is PrinterSkel.java, which an
        // existing file of that name is overwritten by.
        String implem = getClassName(name);

        FileOutputStream file = new FileOutputStream (implem+"Skel.java");
        PrintStream out = new PrintStream (file);
        // A fresh, empty buffer is passed in, and the interface name i found above decides which
        // methods the skeleton mirrors.
        out.print (generateSkel(buffer, name, i));
        // Closing the PrintStream also closes the FileOutputStream under it.
        out.close();
        
    }
    
    /**
     * Returns the class's other directly implemented interface, on the assumption that it
     * implements exactly lannovo.EFilter plus one more.
     */
    public static String getInterface (String clsName)
    {
        try {
            // x ends as the position of lannovo.EFilter in the direct interface list, or stays -1
            // if it is absent.
            int x = -1;
            // getInterfaces lists only interfaces this class declares directly, in declaration
            // order, not those inherited from superclasses.
            Class cls = Class.forName(clsName);
            Class interfaces [] = cls.getInterfaces();
            
            for (int i = 0; i< interfaces.length; i++)
            {
                // If lannovo.EFilter were listed twice, the last match would win.
                if (interfaces[i].getName().equals("lannovo.EFilter"))
                    x = i;
            }

            // Only positions 0 and 1 are handled: EFilter at 0 returns the interface at 1, and
            // EFilter at 1 returns the one at 0. If EFilter is at 0 and is the only interface,
            // interfaces[1] throws ArrayIndexOutOfBoundsException.
            switch (x) {
                case -1:
                    System.out.println ("ERROR");
                    // System.exit ends the JVM with status zero, so the break below it is never
                    // reached.
                    System.exit(0);
                    break;
                case 0:
                    return interfaces[1].getName();
                case 1:
                    return interfaces[0].getName();
            }

            // Reached when lannovo.EFilter sits at position 2 or later.
            return "";
        }
        catch (ClassNotFoundException ex)
        {
            ex.printStackTrace();
            return "";
        }
    }
    
    /**
     * Loads the class to get its package and strips the package prefix and the dot; returns null,
     * after printing the stack trace, if the class cannot be loaded.
     */
    public static String getClassName (String clsName)
    {
        try {
            Class cls = Class.forName(clsName);
            Package pkg = cls.getPackage();

            if (pkg == null)
                return clsName;
            // For a.b.Foo the package a.b has length 3, so the substring starts at 4 and gives
            // Foo.
            return clsName.substring(pkg.getName().length()+1, clsName.length());
        }
        catch (ClassNotFoundException ex)
        {
            ex.printStackTrace();
            return null;
        }        
    }

    /**
     * Returns the same "NOPACKAGE" marker that generateSkel uses and skelHeader tests, in place of
     * a null package.
     */
    public static String getPackageName (String clsName)
    {
        try {
            Class cls = Class.forName(clsName);
            Package pkg = cls.getPackage();

            if (pkg == null)
                return "NOPACKAGE";
            return pkg.getName();
        }
        catch (ClassNotFoundException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Repeats the simple-name and package logic of getClassName and getPackageName, then calls the
     * writers in order. If the class cannot be loaded, the buffer is returned as it is, empty when
     * called from main, and main still writes that text to the file.
     */
    public static String generateSkel (StringBuffer buffer, String cls, String iface)
    {
        String clsName, pkgName;
        try {
            Class c = Class.forName(cls);
            Package pkg = c.getPackage();

            if (pkg != null) {
                clsName = cls.substring(pkg.getName().length()+1, cls.length());
                pkgName = pkg.getName();
            }            
            else {
                clsName = cls;
                pkgName = "NOPACKAGE";
            }

            // skelHeader must run first: it opens the class body and sets Filterc.clsName, which
            // setSkelMethods later reads through setSkelInterfaceMethods, parseMethod and
            // setThreadReceiverMethod.
            skelHeader (buffer, clsName, pkgName);
            setSkelConstructor (buffer, clsName, cls);
            setSkelHandler (buffer, iface);
            setSkelMethods (buffer, iface);
            //write filtering methods
            setSkelFilterMethods (buffer, iface);
            setCloseMethod (buffer, iface);
            // Closes the class body that skelHeader opened.
            buffer.append("}\n");
        }
        catch (ClassNotFoundException ex)
        {
            ex.printStackTrace();
        }
        return buffer.toString();
    }
    
    public static void skelHeader (StringBuffer buffer, String clsName, String pkgName)
    {
        // The "NOPACKAGE" marker stands for the default package, so no package statement is
        // written.
        if (!pkgName.equals("NOPACKAGE"))
            buffer.append("package "+pkgName+";\n\n");
        buffer.append("import lannovo.*;\n");
        buffer.append("import lannovo.registry.*;\n");
        buffer.append("import cbus.*;\n");
        buffer.append("import java.util.*;\n");

        // The parameter shadows the static field, so the class name must be qualified to set the
        // field.
        Filterc.clsName = clsName;
        buffer.append("\n\n\n");
        // The skeleton implements an interface named after the processed class's simple name, and
        // its constructor creates an <Name>Impl that takes the skeleton as its argument.
        buffer.append("public class "+clsName+"Skel extends EventServer implements InterceptorListener, lannovo.EFilter, "+clsName+"\n");
        buffer.append("{\n");
        //declarations
        buffer.append("String method;\n");
        buffer.append(clsName+"Impl"+" intercept;\n");
        buffer.append("private int timeout;\n");
        buffer.append("private boolean resultArrived = false;\n");
        buffer.append("private boolean exception = false;\n");
        buffer.append("private Object result;\n");
        buffer.append("private Vector lastFilters;\n");
        buffer.append("private String type;\n");
        buffer.append("\n");
    }

    public static void setSkelConstructor (StringBuffer buffer, String clsName, String cls)
    {
        // In the generated constructor, uid is read from env before addFilter runs, because both
        // filter subscriptions are keyed on uid. The intercept object is created last, after the
        // filters are added.
        buffer.append("public "+clsName+"Skel(Properties env) throws lannovo.RemoteException\n");
        buffer.append("{\n");
        buffer.append("\tsuper(env);\n");
        buffer.append("\tuid = env.getProperty(lannovo.Context.CLASS_ID);\n");
        buffer.append("\tSystem.out.println(\"READY!\");\n");
        // className gets the fully qualified name, while the type names in the output use the
        // simple name.
        buffer.append("\tclassName = \""+cls+"\";\n");
        buffer.append("\taddFilter();\n");
        buffer.append("\tintercept = new "+clsName+"Impl"+"(this);\n");
        buffer.append("}\n");        
    }
    
    /**
     * Writes interceptorEventArrived with one branch per non-listener method of the interface,
     * chosen by the event's METHOD. In each branch, an event carrying OBJECT is a call, passed on
     * to intercept with its arguments unpacked, and an event carrying OBJ is a result, stored in
     * result with the exception and resultArrived flags set.
     */
    public static void setSkelHandler (StringBuffer buffer, String iface)
    {
        Method m[];
        Class params[];
        Class mreturn;
        boolean listener;
        boolean hasParams;
        boolean ret;
        String methodName;
        // z only grows when a branch is written, so skipped listener methods never make the first
        // written branch an "else if".
        int z =1;

        try {
            buffer.append("public Hashtable interceptorEventArrived(Hashtable evt)\n");
            buffer.append("{\n");
            buffer.append("\tlastFilters = (Vector) evt.get(\"FILTERS_REMAINING\");\n");
            buffer.append("\tmethod = (String)evt.get(\"METHOD\");\n");

            Class cls = Class.forName(iface);
            // getDeclaredMethods returns the methods in no guaranteed order, so the branch order
            // in the output can differ between runs.
            m = cls.getDeclaredMethods();

            for (int i = 0; i<m.length; i++)
            {
                params = m[i].getParameterTypes();
                ret = true;
                hasParams = true;
                methodName = m[i].getName();
                // addPrintListener and removePrintListener match this test, while addItem and
                // printListener do not. setSkelInterfaceMethods and parseMethod use the same test,
                // and they must agree on which methods are listeners.
                listener = (methodName.startsWith("add") || methodName.startsWith("remove")) && methodName.endsWith("Listener");
                if (listener) continue; //listener methods get no handler
                // A RemoteException of the intercepted call goes on to the caller as its result.
                String reply = "\t\tHashtable mesg = new Hashtable();\n\t\tmesg.put(\"OBJ\",uid+\":RESULT\");\n"
                    + "\t\tmesg.put(\"TYPE\",\"EXCEPTION\");\n\t\tmesg.put(\"METHOD\",\"" + methodName + "\");\n"
                    + "\t\tmesg.put(\"object\", ex);\n\t\t((cbus.lannovo.Session) conn).resumeFiltering(mesg, lastFilters);\n";

                // The first branch written is the plain "if", whichever method it is; z counts
                // the branches written so far.
                if (z==1)
                    buffer.append("\tif (method.equals(\"" +m[i].getName()+"\"))\n");
                else
                    buffer.append("\telse if (method.equals(\"" +m[i].getName()+"\"))\n");
                z++;

                buffer.append("\t{\n");
                // ret and hasParams pick one of the four branches below: void or not, and with or
                // without parameters.
                mreturn = m[i].getReturnType();
                if (mreturn.getName().equals("void"))
                    ret = false;
                if (params.length == 0)
                    hasParams = false;

                if (!hasParams && !ret)//no arguments, no return value
                {
                    // The generated call has no arguments, and any value it returns is not kept.
                    buffer.append("\ttry {\n");
                    buffer.append("\tif ((String) evt.get (\"OBJECT\") != null) {\n");
                    buffer.append("\t\t\tintercept."+m[i].getName()+"();\n");
                    buffer.append("\t}");
                    buffer.append("\telse if ((String) evt.get (\"OBJ\") != null) {\n");
                    buffer.append("\t\tresult = evt.get(\"object\");\n");
                    buffer.append("\t\ttype = (String) evt.get(\"TYPE\");\n");
                    buffer.append("\t\tif (type.equals(\"EXCEPTION\"))\n");
                    buffer.append("\t\t\texception = true;\n");
                    buffer.append("\t\tresultArrived = true;\n");
                    buffer.append("\t\t}\n");
                    buffer.append("\t\t}catch(RemoteException ex){\n");
                    buffer.append(reply);
                    buffer.append("\t\t}\n");
                }
                else if (!hasParams && ret)
                {
                    buffer.append("\ttry {\n");
                    buffer.append("\tif ((String) evt.get (\"OBJECT\") != null) {\n");
                    buffer.append("\t\t\tintercept."+m[i].getName()+"();\n");
                    buffer.append("\t}");
                    buffer.append("\telse if ((String) evt.get (\"OBJ\") != null) {\n");
                    buffer.append("\t\tresult = evt.get(\"object\");\n");
                    buffer.append("\t\ttype = (String) evt.get(\"TYPE\");\n");
                    buffer.append("\t\tif (type.equals(\"EXCEPTION\"))\n");
                    buffer.append("\t\t\texception = true;\n");
                    buffer.append("\t\tresultArrived = true;\n");
                    buffer.append("\t\t}\n");
                    buffer.append("\t\t}catch(RemoteException ex){\n");
                    buffer.append(reply);
                    buffer.append("\t\t}\n");
                }
                else if (hasParams && !ret)
                {
                    buffer.append("\t\ttry {\n");
                        buffer.append("\tif ((String) evt.get (\"OBJECT\") != null) {\n");
                        // Arguments arrive as a Vector in the event's "object" entry, in parameter
                        // order, as packed by the code parseMethod writes.
                        buffer.append("\t\t\tVector args = (Vector)evt.get(\"object\");\n");				
                        buffer.append("\t\t\tintercept."+m[i].getName()+"(");
                        int h;
                        // Every argument but the last is written with a trailing comma, and the
                        // last one closes the call. For (int, String) the output is
                        // ((Integer)args.elementAt(0)).intValue(),(java.lang.String)args.elementAt(1));
                        for (h=0; h<params.length-1; h++)
                        {
                                String pName = params[h].getName();
                                // find gives the primitive's index, and the wrapper at the same
                                // index unboxes it: char is index 1, giving
                                // ((Character)args.elementAt(h)).charValue().
                                int index = find(pName);
                                if (index>=0)
                                {
                                        String w = (String)wrappers.elementAt(index);
                                        buffer.append("(("+w+")args.elementAt("+h+")).");
                                        buffer.append(pName+"Value(),");
                                }
                                else buffer.append("("+params[h].getCanonicalName()+")args.elementAt("+h+"),");
                        }
                        String pName = params[h].getName();
                        int index = find(pName);
                        if (index>=0)
                        {
                                String w = (String)wrappers.elementAt(index);
                                buffer.append("(("+w+")args.elementAt("+h+")).");
                                buffer.append(pName+"Value());");
                        }
                        else buffer.append("("+params[h].getCanonicalName()+")args.elementAt("+h+"));\n");
                        buffer.append("\t}");
                        buffer.append("\telse if ((String) evt.get (\"OBJ\") != null) {\n");
                        buffer.append("\t\tresult = evt.get(\"object\");\n");
                        buffer.append("\t\ttype = (String) evt.get(\"TYPE\");\n");
                        buffer.append("\t\tif (type.equals(\"EXCEPTION\"))\n");
                        buffer.append("\t\t\texception = true;\n");
                        buffer.append("\t\tresultArrived = true;\n");
                        buffer.append("\t\t}\n");
                        buffer.append("\t\t}catch(RemoteException ex){\n");
                        buffer.append(reply);
                        buffer.append("\t\t}\n");
                }
                else if (hasParams && ret)
                {
                    buffer.append("\t\ttry {\n");

                    buffer.append("\tif ((String) evt.get (\"OBJECT\") != null) {\n");
                    buffer.append("\t\t\tVector args = (Vector)evt.get(\"object\");\n");
                buffer.append("\t\t\tintercept."+m[i].getName()+"(");
                int k;
                // Same argument unpacking as the void branch with parameters; the value the call
                // returns is not kept.
                for (k=0; k<params.length-1; k++)
                {
                    String pName = params[k].getName();
                    int index = find(pName);
                    if (index>=0)
                    {
                        String w = (String)wrappers.elementAt(index);
                        buffer.append("(("+w+")args.elementAt("+k+"))."+pName+"Value(),");
                    }
                    else buffer.append("("+params[k].getCanonicalName()+")args.elementAt("+k+"),");
                }
                String pName = params[k].getName();
                int index = find(pName);
                if (index>=0)
                {
                    String w = (String)wrappers.elementAt(index);
                    buffer.append("(("+w+")args.elementAt("+k+"))."+pName+"Value());");
                }
                else buffer.append("("+params[k].getCanonicalName()+")args.elementAt("+k+"));\n");
                buffer.append("\t}");
                buffer.append("\telse if ((String) evt.get (\"OBJ\") != null) {\n");
                buffer.append("\t\tresult = evt.get(\"object\");\n");
                buffer.append("\t\ttype = (String) evt.get(\"TYPE\");\n");
                buffer.append("\t\tif (type.equals(\"EXCEPTION\"))\n");
                buffer.append("\t\t\texception = true;\n");
                buffer.append("\t\tresultArrived = true;\n");
                buffer.append("\t}\n");
                    buffer.append("\t\t}catch(RemoteException ex){\n");
                    buffer.append(reply);
                    buffer.append("\t\t}\n");
                }
                // Each branch ends the whole method by returning null, so no branch falls through
                // to another; so does a method that no branch takes.
                buffer.append("\treturn null;\n");
                buffer.append("\t}\n");
            }

            buffer.append("\treturn null;\n");
            buffer.append("}\n");
        }
        catch (ClassNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes a branch for getBytes that reads the <Name>Stub.class file under class_store and
     * sends its bytes as a DYNAMIC result. It starts with "else if", so it must follow a branch
     * already written.
     */
    public static void setByteHandler (StringBuffer buf)
    {
        buf.append("\telse if (method.equals(\"getBytes\"))\n");
        buf.append("\t{\n");
        buf.append("\t\t try \n");
        buf.append("\t\t{\n");
        buf.append("\t\t\tString aClass = Rmic.getClassName(className);\n");
        buf.append("\t\t\tString fileClass = class_store+aClass+\"Stub.class\";\n");
        buf.append("\t\t\tbyte data[] = getBytes(fileClass);\n");
        buf.append("\t\t\tmsg.clear();\n");
        buf.append("\t\t\tmsg.put(\"OBJ\",uid+\":RESULT\");\n");
        buf.append("\t\t\tmsg.put(\"TYPE\",\"DYNAMIC\");\n");
        buf.append("\t\t\tmsg.put(\"METHOD\",\"getBytes\");\n");
        buf.append("\t\t\tdispatchEvent(msg,data);\n");
        buf.append("\t\t }catch (java.io.IOException ex1) {ex1.printStackTrace();} \n");
        buf.append("\t}\n");    
    }

    /**
     * Writes code that sends res as a DISPATCH result tagged uid:RESULT for the given name. It
     * expects res and msg to be in scope in the generated code, and msg is not among the fields
     * skelHeader writes.
     */
    public static void setDispatchEvent (StringBuffer buf, String name)
    {
        buf.append("\t\t\tmsg.clear();\n");
        buf.append("\t\t\tmsg.put(\"OBJ\",uid+\":RESULT\");\n");
        buf.append("\t\t\tmsg.put(\"TYPE\",\"DISPATCH\");\n");
        buf.append("\t\t\tmsg.put(\"METHOD\",\"" +name+"\");\n");
        buf.append("\t\t\ttry{\n");
        buf.append("\t\t\t\tdispatchEvent(msg,res);\n");
        buf.append("\t\t\t}catch(RemoteException e2){e2.printStackTrace();}\n");    
    }

    /**
     * Like setDispatchEvent, but sends the caught exception ex as an EXCEPTION message. Not called from
     * this class.
     */
    public static void setExceptionEvent (StringBuffer buf, String name)
    {
        buf.append("\t\t\tHashtable mesg = new Hashtable();\n");
        buf.append("\t\t\tmesg.put(\"OBJ\",uid+\":RESULT\");\n");
        buf.append("\t\t\tmesg.put(\"TYPE\",\"EXCEPTION\");\n");
        buf.append("\t\t\tmesg.put(\"METHOD\",\"" +name+"\");\n");
        buf.append("\t\t\ttry{\n");
        buf.append("\t\t\t\tdispatchEvent(mesg,ex);\n");
        buf.append("\t\t\t}catch(RemoteException e2){e2.printStackTrace();}\n");    
    }

    /**
     * For each add…Listener method, writes trigger<Event>(<Event> res), where the event type is
     * the first parameter of the first method of the listener type. Then writes all the interface
     * methods.
     */
    public static void setSkelMethods(StringBuffer buf, String iface)
    {
        String methodName;
        Method m[];
        Class cls;

        try {
            cls = Class.forName(iface);
            m = cls.getDeclaredMethods();
            for (int i = 0; i<m.length; i++)
            {
                methodName = m[i].getName();
                if (methodName.startsWith("add") && methodName.endsWith("Listener"))
                {
                    Class pcls = m[i].getParameterTypes()[0]; //listener
                    // For an interface, getMethods also includes methods of its superinterfaces,
                    // in no guaranteed order. A listener type with no methods makes the next line
                    // throw, and the catch below then also skips setSkelInterfaceMethods.
                    Method mcls[] = pcls.getMethods();
                    Class paraclass = mcls[0].getParameterTypes()[0];
                    String retName = paraclass.getName(), clsName;
                    // The event's own package is stripped from its name.
                    Package pkg = paraclass.getPackage();

                    if (pkg != null)
                        clsName = retName.substring(pkg.getName().length()+1);
                    else clsName = retName;

                    //add regular methods (triggering)
                    buf.append("public void trigger"+clsName+"("+clsName+" res)\n");
                    buf.append("{\n");
                    setDispatchEvent (buf, clsName);
                    buf.append("}\n");
                }
            }
            setSkelInterfaceMethods (buf, iface);
        }
        catch (Exception ex)
        {
            // Any exception, including an unchecked one from setSkelInterfaceMethods, stops all
            // further writing here, so the skeleton keeps only the methods written so far.
            ex.printStackTrace();
        }
    }

    /**
     * addFilter subscribes to the two keys the handler tests: OBJECT equal to uid for incoming
     * calls, and OBJ equal to uid:RESULT for results. removeFilter drops the same pair.
     */
    public static void setSkelFilterMethods(StringBuffer buf, String iface)
    {
        buf.append("public void addFilter() throws RemoteException\n");
        buf.append("{\n");
        buf.append("try {\n");
        buf.append("  Hashtable subs = new Hashtable();\n");
        buf.append("  subs.put(\"OBJECT\", uid);\n");
        buf.append("  conn.addFilter (this, subs);\n");
        buf.append("\n");
        buf.append(" subs = new Hashtable();\n");
        buf.append(" subs.put(\"OBJ\",uid+\":RESULT\");\n");
        buf.append(" conn.addFilter (this, subs);\n");
        buf.append("} catch (SessionException ex) {\n");
        buf.append("  ex.printStackTrace();\n");
        buf.append("}\n");
        buf.append("}\n");

        buf.append("public void removeFilter() throws RemoteException\n");
        buf.append("{\n");
        buf.append("try {\n");
        buf.append("  Hashtable subs = new Hashtable();\n");
        buf.append("  subs.put(\"OBJECT\", uid);\n");
        buf.append("  conn.removeFilter (subs);\n");
        buf.append("\n");
        buf.append(" subs = new Hashtable();\n");
        buf.append(" subs.put(\"OBJ\",uid+\":RESULT\");\n");
        buf.append(" conn.removeFilter (subs);\n");
        buf.append("} catch (SessionException ex) {\n");
        buf.append("  ex.printStackTrace();\n");
        buf.append("}\n}\n");
    }

    /**
     * Writes a branch that gives the event from "object" to each registered listener. x == 0
     * starts the chain with "if", and any other value continues it with "else if".
     */
    public static void parseOnEvent (StringBuffer buf, Method m, int x)
    {
        Method listenerMethod[] = m.getParameterTypes()[0].getMethods();   
        Class event[] = listenerMethod[0].getParameterTypes();
        String eventName = event[0].getName();
        String eventClass;
        Package evpkg = event[0].getPackage();
       
        if (evpkg != null)
            eventClass = eventName.substring(evpkg.getName().length()+1);
        else eventClass = eventName;
        String addMethodName = m.getName();
        // substring(3) drops "add", so addPrintListener yields the type name PrintListener.
        String listenerName = addMethodName.substring(3, addMethodName.length());

       if (x==0)
              buf.append("\tif (method.equals(\""+eventClass+"\"))\n");
       else buf.append("\telse if (method.equals(\"" +eventClass+"\"))\n");
       buf.append("\t{\n");
       buf.append("\t\t"+eventClass+" result = ("+eventClass+")evt.get(\"object\");\n");
       // Iterating over a clone means a listener added or removed during delivery does not change
       // the loop.
       buf.append("\t\tVector clisteners = (Vector)listeners.clone();\n");
       buf.append("\t\tIterator it = clisteners.iterator();\n");
       buf.append("\t\twhile (it.hasNext())\n");
       buf.append("\t\t{\n");
       buf.append("\t\t\t"+listenerName+" aListener = ("+listenerName+")it.next();\n");
       buf.append("\t\t\taListener."+listenerMethod[0].getName()+"(result);\n");
       buf.append("\t\t}\n");
    }
    
    /**
     * Mirrors each declared interface method, naming the parameters p0, p1, and so on, and lets
     * parseMethod write the body and receiver thread. Every signature ends with a space or
     * newline, so the opening brace that parseMethod writes follows directly.
     */
    public static void setSkelInterfaceMethods (StringBuffer buf, String iface)
    {
        Method m[];
        Class params[];
        boolean listener;
        String methodName;
        
        try {
            Class cls = Class.forName(iface);
            m = cls.getDeclaredMethods();
            for (int i = 0; i<m.length; i++)
            {
                params = m[i].getParameterTypes();
                methodName = m[i].getName();
                // Listener methods are written without a throws clause, and every other method
                // declares RemoteException.
                listener = (methodName.startsWith("add") || methodName.startsWith("remove")) && methodName.endsWith("Listener");
                // Types are written by their source names, so an array return is int[], not "[I".
                buf.append("public "+m[i].getReturnType().getCanonicalName()+" "+m[i].getName()+"(");

                if (params.length==0)
                {
                    buf.append(")\n");
                    if (!listener)
                        buf.append(" throws RemoteException\n");
                }
                else if (params.length==1)
                {
                    buf.append(params[0].getCanonicalName()+" p0) \n");
                    if (!listener)
                        buf.append(" throws RemoteException\n");
                }
                else {
                    int h;
                    // Same comma pattern as the handler: (int, String) gives int
                    // p0,java.lang.String p1) followed by the throws clause.
                    for (h = 0; h<params.length-1; h++)
                        buf.append(params[h].getCanonicalName()+" p"+h+",");
                    buf.append(params[h].getCanonicalName()+" p"+h+") \n");
                    if (!listener)
                        buf.append(" throws RemoteException\n");
                }
                parseMethod(buf, m[i]);
            }

        }
        catch (ClassNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Listener methods only add p0 to, or remove it from, the listeners vector. Other methods
     * build a DISPATCH event for uid, pass it on with resumeFiltering, start the receiver thread,
     * and, if they return a value, wait for it and return it.
     */
    public static void parseMethod (StringBuffer buf, Method m)
    {
        Class mreturn = m.getReturnType();
        Class params[] = m.getParameterTypes();
        boolean hasParams = true, ret = true;
        String name = m.getName();
        // print becomes Print, giving the class name ReceivePrintResults and the method name
        // retrievePrintResults.
        String eventClass = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        boolean listener = (name.startsWith("add") || name.startsWith("remove")) && name.endsWith("Listener");
        if (listener) {
            buf.append("{\n");
            if (name.startsWith("add"))
                buf.append("\tlisteners.add(p0);\n");
            else buf.append("\tlisteners.remove(p0);\n"); 
        }
        else {
            if (mreturn.getName().equals("void"))
                ret = false;
            if (params.length==0)
                hasParams = false;

            buf.append("{\n");
            //create the event msg
            buf.append("\tHashtable evt = new Hashtable();\n");
            buf.append("\tevt.put(\"OBJECT\",uid);\n");
            buf.append("\tevt.put(\"TYPE\",\"DISPATCH\");\n");
            buf.append("\tevt.put(\"METHOD\",\""+name+"\");\n");
            // resultArrived is reset before the event is sent, so the thread waits for this call's
            // result and not one left over from an earlier call.
            buf.append("\tresultArrived = false;\n");

            if (!hasParams) {
                // The event goes out before the thread is created, and the thread starts polling
                // in its constructor.
                buf.append("\t((cbus.lannovo.Session) conn).resumeFiltering(evt, lastFilters);\n");
                buf.append("\tReceive"+eventClass+"Results r = new Receive"+eventClass+"Results(this);\n");
            }
            else {
                buf.append("\tVector args = new Vector();\n");
                // Parameters are packed in order so that the handler's elementAt(h) finds
                // parameter h. Primitives are boxed: an int p0 becomes new Integer(p0).
                for (int h=0; h<params.length; h++) {
                    int index = find(params[h].getName());
                    if (index>=0) {
                        String w = (String)wrappers.elementAt(index);
                        buf.append("\targs.add(new "+w+"(p"+h+"));\n");
                    }
                    else buf.append("\targs.add(p"+h+");\n");
                }
                buf.append("\tevt.put(\"object\", args);\n");
                buf.append("\t((cbus.lannovo.Session) conn).resumeFiltering(evt, lastFilters);\n");
                buf.append("\tReceive"+eventClass+"Results r = new Receive"+eventClass+"Results(this);\n");
            }

            // The generated method waits for the thread before it reads result.
            if (ret) {
                // An interrupted join is turned into a RemoteException carrying the same message.
                buf.append("\ttry { r.join(); } catch (InterruptedException ex) { throw new RemoteException(ex.getMessage()); }\n");
                String returnName = mreturn.getName();
                int index = find(returnName);
                if (index>= 0) {
                    String w = (String)wrappers.elementAt(index);
                    // A primitive result is unboxed through its wrapper: double gives
                    // (Double)result and then res.doubleValue().
                    buf.append("\t\t"+w+" res = ("+w+")result;\n");
                    buf.append("\t\treturn res."+returnName+"Value();\n");
                }
                else {
                    buf.append("\t\t"+mreturn.getCanonicalName()+" res = ("+mreturn.getCanonicalName()+")result;\n");
                    buf.append("\t\treturn res;\n");
                }
            }
        }
        buf.append("}\n");
        // A receiver class and retrieve method are written after every method, including listener
        // methods.
        setThreadReceiverMethod (buf, m);
    }

    /**
     * Writes the Receive<Name>Results thread and the retrieve<Name>Results method. The thread
     * polls resultArrived and then calls retrieve, which reports an exception, a timeout or the
     * result through resumeFiltering, tagged with the method name.
     */
    public static void setThreadReceiverMethod (StringBuffer buf, Method m)
    {
        Class mreturn = m.getReturnType();
        boolean ret = true;
        String name = m.getName();
        String eventClass = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        if (mreturn.getName().equals("void"))
            ret = false;

        buf.append("class Receive"+eventClass+"Results extends Thread {\n");
        // Reads the static clsName set by skelHeader, so the header must be written before any
        // interface method.
        buf.append("\t"+clsName+"Skel fs;\n");
        buf.append("\n");
        buf.append("\tpublic Receive"+eventClass+"Results("+clsName+"Skel fs) {\n");
        buf.append("\t\tsuper();\n");
        buf.append("\t\tthis.fs = fs;\n");
        // The generated thread starts itself, so creating it is enough to begin polling.
        buf.append("\t\tstart();\n");
        buf.append("\t}\n");
        buf.append("\n");
        buf.append("\tpublic void run() {\n");
        // The local counter shadows the skeleton's timeout field and counts polling rounds.
        buf.append("\t\tint timeout = 0;\n");
        buf.append("\n");
        // The thread polls every Context.DELAY for at most Context.TIMEOUT rounds.
        buf.append("\t\twhile (!resultArrived && timeout < lannovo.Context.TIMEOUT) {\n");
        buf.append("\t\ttry {\n");
        buf.append("\t\tThread.currentThread().sleep(lannovo.Context.DELAY);\n");
        buf.append("\t\t}\n");
        buf.append("\t\tcatch (InterruptedException ex) {\n");
        buf.append("\t\tex.printStackTrace();\n");
        buf.append("\t\t}\n");
        buf.append("\t\ttimeout++;\n");
        buf.append("\t\t}\n");
        buf.append("\t\tfs.retrieve"+eventClass+"Results();\n");
        buf.append("\t}\n");
        buf.append("}\n");

        buf.append("\tpublic void retrieve"+eventClass+"Results() {\n");
        // The exception flag is checked before resultArrived and cleared before use, so the next
        // call starts with it false.
        buf.append("\t\tif (exception) {\n");
        buf.append("\t\texception = false;\n");
        buf.append("\t\tRemoteException ex = (RemoteException)result;\n");
        buf.append("\t\tHashtable mesg = new Hashtable();\n");
        buf.append("\t\tmesg.put(\"OBJ\",uid+\":RESULT\");\n");
        buf.append("\t\tmesg.put(\"TYPE\",\"EXCEPTION\");\n");
        buf.append("\t\tmesg.put(\"METHOD\",\""+name+"\");\n");
        buf.append("\t\tmesg.put(\"object\", ex);\n");
        buf.append("\n");
        buf.append("\t\t((cbus.lannovo.Session) conn).resumeFiltering(mesg, lastFilters);\n");
        buf.append("\n");
        buf.append("\t\tthrow new RuntimeException (ex);\n");
        // No result arrived within the polling limit.
        buf.append("\t\t} else if (!resultArrived){\n");
        buf.append("\t\tRemoteException ex = new RemoteException (\"Server is not alive\");\n");
        buf.append("\t\tHashtable mesg = new Hashtable();\n");
        buf.append("\t\tmesg.put(\"OBJ\",uid+\":RESULT\");\n");
        buf.append("\t\tmesg.put(\"TYPE\",\"EXCEPTION\");\n");
        buf.append("\t\tmesg.put(\"METHOD\",\""+name+"\");\n");
        buf.append("\t\tmesg.put(\"object\", ex);\n");
        buf.append("\n");
        buf.append("\t\t((cbus.lannovo.Session) conn).resumeFiltering(mesg, lastFilters);\n");
        buf.append("\t\tthrow new RuntimeException (new TimeoutException(\"Server is not alive\"));\n");
        buf.append("\t\t}\n");
        buf.append("\t\telse {\n");
        buf.append("\t\tHashtable msg = new Hashtable();\n");
        buf.append("\t\tmsg.put(\"OBJ\",uid+\":RESULT\");\n");
        buf.append("\t\tmsg.put(\"TYPE\",\"DISPATCH\");\n");
        buf.append("\t\tmsg.put(\"METHOD\",\""+name+"\");\n");
        // The result object is attached only for methods with a non-void return type.
        if (ret)
            buf.append("\t\tmsg.put(\"object\",result);\n");
        buf.append("\n");
        buf.append("\t\t((cbus.lannovo.Session) conn).resumeFiltering(msg, lastFilters);\n");
        buf.append("\t\t}\n");
        buf.append("\t}\n");
    }

    // index of key in basicTypes, or a negative value if it is not a primitive type
    public static int find (String key)
    {
        // -1000 marks "not found", and because it is negative it also keeps the loop running.
        int c = -1000;
        int i = 0, j = basicTypes.size();

        // The loop stops at the first match.
        while (c < 0 && i < j) {
            if (basicTypes.elementAt(i).equals(key)) {
                c = i;
            }
            else i++;
        }
        return c;
    }

    /**
     * Writes an empty close(), an init() that gets conn from lannovo.util.Bus using eref, and a
     * copy() that loads a stub from FileRegistry using getERef().
     */
    public static void setCloseMethod (StringBuffer buf, String iface)
    {

        buf.append("public void close() throws lannovo.RemoteException\n");
        buf.append("{\n");
        buf.append("}\n");

        buf.append("public void init() throws lannovo.RemoteException\n");
        buf.append("{\n");
        buf.append("\tconn = lannovo.util.Bus.getBus(eref);\n");
        buf.append("}\n");
        buf.append("public ERemote copy() throws RemoteException\n");
        buf.append("{\n");
        buf.append("\tERemote ref = FileRegistry.loadStub(getERef());\n");
        buf.append("\treturn (ERemote)ref;\n");
        buf.append("}\n");
    }
}
