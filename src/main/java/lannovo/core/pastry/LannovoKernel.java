/*
 * Extends the Scribe multicast layer with three features: interceptor chains, direct messages, and
 * reporting of anycast failures to the requester. addInterceptor registers an interceptor locally
 * and routes a subscribe message to the topic root, whose deliver records it. A publish request
 * reaching the root is then passed as an InterceptorMessage through each live interceptor in list
 * order, via deliver and continueInterception, before it returns to the root flagged finished and
 * is published normally. The inherited topics table of TopicManagers is the shared per-node state,
 * and lastComponentHops is shared by every kernel in the JVM.
 */
package lannovo.core.pastry;

import lannovo.core.Client;
import lannovo.exception.NotSatisfiedException;
import lannovo.messaging.pastry.DirectMessage;
import lannovo.messaging.pastry.InterceptorDataMessage;
import lannovo.messaging.pastry.InterceptorMessage;
import lannovo.messaging.pastry.InterceptorSubscribeMessage;
import lannovo.messaging.pastry.InterceptorUnsubscribeMessage;
import lannovo.session.LannovoApplicationListener;
import lannovo.session.pastry.NotificationParser;
import lannovo.util.PriorityList;
import lannovo.util.HashGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.NodeHandleSet;
import rice.p2p.commonapi.RouteMessage;
import rice.p2p.scribe.ScribeClient;
import rice.p2p.scribe.ScribeContent;
import rice.p2p.scribe.ScribeImpl;
import rice.p2p.scribe.messaging.AnycastMessage;
import rice.p2p.scribe.messaging.PublishMessage;
import rice.p2p.scribe.messaging.PublishRequestMessage;
import rice.p2p.scribe.messaging.ScribeMessage;
import rice.p2p.scribe.messaging.SubscribeFailedMessage;
import rice.p2p.scribe.messaging.SubscribeMessage;
import rice.p2p.scribe.messaging.UnsubscribeMessage;

public class LannovoKernel extends ScribeImpl {

  
	  private transient Logger logger =
	    Logger.getLogger(getClass().getName());

	    /**
	     * Maps the OBJECT value of a DirectMessage's data to a PriorityList of the previous hops
	     * it arrived from; forward fills it and getComponentHops reads it. Being static, it holds
	     * entries from every LannovoKernel instance in the same JVM.
	     */
	    private static Hashtable<String,PriorityList<lannovo.core.NodeHandle>> lastComponentHops = new Hashtable<String,PriorityList<lannovo.core.NodeHandle>>();
	   
	    /**
	     * Used only by forward, to ask whether this node hosts the active object a hopped call is
	     * addressed to.
	     */
	    private transient LannovoConnection upperLannovo = null;

	  /**
	   * The connection's local node is cast to a commonapi Node and passed with the instance name
	   * to ScribeImpl, so conn must supply a Pastry node.
	   */
	  public LannovoKernel( String instance, LannovoConnection conn) {
	
	super((rice.p2p.commonapi.Node) conn.getLocalNode(), instance);
	
        upperLannovo = conn;
	
  }
  
  
  /**
   * Creates the topic manager on first use, registers the interceptor under intId with this node's
   * handle, then tells the topic root about it. Both client and topic are cast to Scribe types, so
   * other implementations fail with ClassCastException.
   */
  public void addInterceptor(LannovoApplicationListener client, lannovo.core.Topic topic, String intId){
	  
	logger.fine("Adding interceptor...");
	
	TopicManager manager = (TopicManager) topics.get(topic);
	if (manager == null) {
	  logger.finer("Creating topic manager on this node...");
	  manager = new TopicManager((rice.p2p.scribe.Topic) topic, (rice.p2p.scribe.ScribeClient) client);
	  topics.put(topic, manager);
	}
	
	manager.addInterceptor(intId, (rice.p2p.scribe.ScribeClient) client, getLocalNodeHandle());
	
	sendInterceptorSubscribeMsg(handle, (rice.p2p.scribe.Topic) topic, intId);
	  
  }

	/**
	 * Routing by topic id with no hint lets the overlay carry the message to the topic's root
	 * node, where deliver adds the interceptor to the root's manager. The local handle is passed
	 * as both the source and the interceptor's handle.
	 */
	private void sendInterceptorSubscribeMsg(final rice.p2p.commonapi.NodeHandle handle,
			rice.p2p.scribe.Topic topic, String intId) {
		
		endpoint.route(topic.getId(), new InterceptorSubscribeMessage(handle, topic, handle, intId), null);
		
	}

	/**
	 * Routed to the topic root like the subscribe message; the root's deliver removes the
	 * interceptor with the same intId.
	 */
	private void sendInterceptorUnsubscribeMsg(final rice.p2p.commonapi.NodeHandle handle,
			rice.p2p.scribe.Topic topic, String intId) {
		
		endpoint.route(topic.getId(), new InterceptorUnsubscribeMessage(handle, topic, intId), null);
		
	}



/**
 * With no local manager for the topic it only logs and returns, so no unsubscribe message reaches
 * the root in that case.
 */
public void removeInterceptor(rice.p2p.scribe.Topic topic, String intId) {
	logger.fine("Removing interceptor...");
	
	TopicManager manager = (TopicManager) topics.get(topic);
	
	if (manager == null) {
		logger.warning("Nothing to remove here...");
		return;
	}
	
	manager.removeInterceptor(intId);
		sendInterceptorUnsubscribeMsg(handle, topic, intId);
}
  
  
public rice.p2p.commonapi.NodeHandle getLocalNodeHandle() {
	return handle;		
}
  
public void publish(lannovo.core.Topic topic, LannovoContent cnt) {
	super.publish((rice.p2p.scribe.Topic)topic, cnt);
}

public void anycast(lannovo.core.Topic topic, LannovoContent cnt) {
 super.anycast((rice.p2p.scribe.Topic) topic, cnt);
}

/**
 * Copies the handles of the overlay's replica set for id, at most maxRank of them, into a plain
 * list in the set's order.
 */
public Collection getReplicaSet(lannovo.core.Id id, int maxRank) {
  NodeHandleSet nhs = endpoint.replicaSet((rice.p2p.commonapi.Id) id, maxRank);
  ArrayList a = new ArrayList();
  for (int i=0; i<nhs.size(); i++)
    a.add(nhs.getHandle(i));
  return a;
}

/**
 * Same copy as getReplicaSet, but for this node's neighbour set.
 */
public Collection getNeighbourSet(int maxRank) {
	NodeHandleSet nhs = endpoint.neighborSet(maxRank);
	ArrayList a = new ArrayList();
	for (int i=0; i<nhs.size(); i++)
	    a.add(nhs.getHandle(i));
	  return a;
}

/**
 * Takes a snapshot of the keys of the topics table, each cast to lannovo.core.Topic; later changes
 * to the table do not alter the returned array.
 */
public lannovo.core.Topic []getAllTopics() {
	Vector<lannovo.core.Topic> result = new Vector<lannovo.core.Topic>();
	for (	Enumeration e = topics.keys() ;	e.hasMoreElements() ;) {
		lannovo.core.Topic topic = (lannovo.core.Topic) e.nextElement();
		result.add(topic);
	}
	return result.toArray(new lannovo.core.Topic[0]);
}

/**
 * The target is DEST_NHANDLE when present, otherwise SOURCE_NHANDLE; if neither is in the data, nh
 * stays null and nh.getId() throws NullPointerException.
 */
public void publishDirect(lannovo.core.Topic topic, LannovoContent content) {
	
	rice.p2p.commonapi.NodeHandle nh = null;
	
	if( content.getData().get("DEST_NHANDLE") != null  )
		nh = (rice.p2p.commonapi.NodeHandle) content.getData().get("DEST_NHANDLE"); 
	else
		nh = (rice.p2p.commonapi.NodeHandle) content.getData().get("SOURCE_NHANDLE");
	
	// With HOPPEDCALL set, no hint is given, so the message travels by overlay routing and each
	// hop's forward can record it and capture dynamic hopped calls; otherwise nh is passed as the
	// hint to send it straight to the target.
	if( content.getData().get("HOPPEDCALL") != null  )
		endpoint.route(nh.getId(), new DirectMessage(handle, (rice.p2p.scribe.Topic)topic, content), null);
	else
	endpoint.route(nh.getId(), new DirectMessage(handle, (rice.p2p.scribe.Topic)topic, content), nh);
	
}  

/**
 * Called when a neighbour joins or leaves, for every topic held here. On a join, a topic with no
 * parent is subscribed again, and any interceptors held here are sent to the topic id so the
 * current root learns them. On a leave, a node that is now root but still has a parent
 * unsubscribes from that parent and clears it.
 */
public void update(final NodeHandle handle, final boolean joined) {
	    Set set = topics.keySet();
	    Iterator e = set.iterator();
	    while (e.hasNext()) {
	      Topic topic = (Topic) e.next();
	      TopicManager manager = (TopicManager) topics.get(topic);
	      if (joined) {
	        if (manager.getParent() == null) {
	          super.subscribe(topic, null, null);
	          if (manager.containsInterceptors())
	  	          sendInterceptorData(topic, manager);
	        }
	      } else {
	        if (isRoot(topic) && manager.getParent() != null) {
	          endpoint.route(null, new UnsubscribeMessage(getLocalNodeHandle(), topic), manager.getParent());
	          manager.setParent(null);
	        }
	      }
	    }
	  }

	/**
	 * The manager's whole interceptor list travels to the topic root, which adds only the ids it
	 * does not already hold (see deliver).
	 */
	private void sendInterceptorData(Topic topic, TopicManager manager) {
		
		endpoint.route(topic.getId(), new InterceptorDataMessage(getLocalNodeHandle(), topic, manager.getInterceptors()), null);
		
	}

	/**
	 * Returns null for a component id that no forwarded DirectMessage has carried yet.
	 */
	public PriorityList getComponentHops(String componentId) {
		return lastComponentHops.get(componentId);
	}


	 /**
	  * Returning true lets the overlay keep routing the message; returning false stops it at this
	  * node, because this method has delivered or re-routed it itself.
	  */
	 public boolean forward(RouteMessage message) {
		 
		 logger.finest(endpoint.getId()+": Forward called with "+message.getMessage());
		    
		    if(message.getMessage() instanceof DirectMessage ) {
		    DirectMessage dm = (DirectMessage)message.getMessage();
		    LannovoContent dc = (LannovoContent)dm.getContent();
			Hashtable ht = dc.getData();
			
			// Every DirectMessage carrying OBJECT has the node it came from recorded, whether or
			// not it is captured below.
			if (ht.get("OBJECT") != null) {
				
				
				PriorityList<lannovo.core.NodeHandle> list = lastComponentHops.get(ht.get("OBJECT"));
				
				// Only the creation of the list depends on the null check; the update and put
				// below run on every pass.
				if (list == null)
					list = new PriorityList<lannovo.core.NodeHandle>();
					
					rice.p2p.commonapi.NodeHandle nh = ((ScribeMessage)message.getMessage()).getPreviousHop();
					list.update((lannovo.core.NodeHandle)nh);
					lastComponentHops.put( (String) ht.get("OBJECT") , list);
				
				// A dynamic hopped call is captured at the first node on the route that hosts the
				// object, even though the destination id belongs to another node. It is delivered
				// here and routing stops.
				if( ht.get("DYNAMIC_HOPPED_CALL") != null && upperLannovo.containsActiveObject( (String)ht.get("OBJECT") ) && ! message.getDestinationId().equals( getLocalNodeHandle().getId() )   ) {
					
						System.out.println("Capturing hopped call - not addressed to this node, but processing it..." + ": " + ht.get("OBJECT"));
					
						deliver( message.getDestinationId() , message.getMessage() );
						
						return false;
				}
				
			}
			
		} 
		    
		    
		    
		    // SubscribeMessage is a kind of AnycastMessage, so both share this branch and the
		    // visit-stack forwarding below.
		    if( message.getMessage() instanceof AnycastMessage ) {
		      
		      AnycastMessage aMessage = (AnycastMessage) message.getMessage();
		      TopicManager manager = (TopicManager) topics.get(aMessage.getTopic());
		      
		      if (!(message.getMessage() instanceof SubscribeMessage )) {
		        
		        // This node holds no manager for the topic, so the anycast only moves on toward
		        // the root.
		        if (manager == null) {
		          
		        	// no topic here: a component instance request is answered with an exception
		        	if ( checkComponentInstance( aMessage ) )
		        	{
		        		// The reply's OBJECT is the request's OBJECT with ":RESULT" appended, for
		        		// example "calc" becomes "calc:RESULT". METHOD and TIMESTAMP are copied,
		        		// and a NotSatisfiedException is carried in the "object" entry.
		        		LannovoContent dc = (LannovoContent)aMessage.getContent();
		        		Hashtable ht = dc.getData();
		        		
		        		Hashtable<String, Object> send = new Hashtable<String, Object>();
	    				send.put("OBJECT", ht.get("OBJECT") + ":RESULT");
	    				send.put("TYPE", "EXCEPTION");
	    				send.put("METHOD", ht.get("METHOD"));
	    				send.put("TIMESTAMP", ht.get("TIMESTAMP"));
	    				send.put("object", new NotSatisfiedException());
	    				
	    				

	    				rice.p2p.commonapi.NodeHandle nh = (rice.p2p.commonapi.NodeHandle) ht.get("SOURCE_NHANDLE");
	    				LannovoContent content = new LannovoContent(send);
	    				// The reply is routed with the requester's handle as hint, under a Topic
	    				// built from the hash of the reply data.
	    				endpoint.route( nh.getId(),new DirectMessage(nh, new Topic( HashGenerator.generateSessionHash(send) ), content), nh);
	    				
	    		        
		            	
		        	}
		        	// Whether or not a reply was sent, the request is passed on.
		        	aMessage.setPreviousHop(getLocalNodeHandle());
		            return true;
		        }
		        
		        rice.p2p.scribe.ScribeClient[] clients = manager.getClients();
		                                           
		                                    
		         // A LannovoApplicationListener may replace the content before it is asked to
		         // accept. The replacement stays in the message, so later clients and later hops
		         // see the changed content.
		         for (int i = 0; i < clients.length; i++) {
		           
		           if(clients[i] instanceof LannovoApplicationListener)
        			aMessage.setContent((ScribeContent)((LannovoApplicationListener)clients[i]).interceptAnycast((lannovo.core.Topic)aMessage.getTopic(),
        	        		(LannovoContent) aMessage.getContent()));
        	   
		           
		           // The first client that accepts ends the anycast here.
		           if (clients[i].anycast(aMessage.getTopic(),
		                                 aMessage.getContent())) {
		             logger.finer(endpoint.getId()+": Accepting anycast message from "+
		                           aMessage.getSource()+" for topic "+
		                           aMessage.getTopic());
		             aMessage.setPreviousHop(getLocalNodeHandle());
		             
		             return false;
		           }
		         }
		         
		         // if you reject an anycast as the originator, pass it up the tree
             if (aMessage.getSource().getId().equals(endpoint.getId()) &&
                 message.getNextHopHandle() != null &&
                 !this.handle.equals(message.getNextHopHandle())) {
               aMessage.setPreviousHop(getLocalNodeHandle());
               return true;
             }
                                                              
		         logger.finer(endpoint.getId()+": Rejecting anycast message from "+
		                       aMessage.getSource()+" for topic "+
		                       aMessage.getTopic());
		         
                       
		      } else {
		        
		        // Subscribe handling: the message goes on when it is our own, or when this node
		        // lies on the subscriber's path to the root. It is taken over here when the
		        // subscriber is already a child or the policy allows adding it.
		        SubscribeMessage sMessage = (SubscribeMessage) message.getMessage();

		        // if this is our own subscribe (it was addressed to us), pass
                // message onward
		        if (sMessage.getSource().getId().equals(endpoint.getId())) {
              sMessage.setPreviousHop(getLocalNodeHandle());
              return true;
            }
		        
            if (manager != null) {
              // pass the message on if we are on the subscriber's path to the root
              rice.p2p.commonapi.Id previousParent = sMessage.getPreviousParent();
              List path = Arrays.asList(manager.getPathToRoot());
              if (path.contains(previousParent)) {
                logger.info(endpoint.getId()+": Rejecting subscribe message from "+
                                sMessage.getSubscriber()+" for topic "+
                                sMessage.getTopic()+ " because we are on the subscriber's path to the root.");
                sMessage.setPreviousHop(getLocalNodeHandle());                                
                return true;
              }
            }                                
                                                             
		        // see if we want to hijack the message
		        rice.p2p.scribe.ScribeClient[] clients = new ScribeClient[0];
		        rice.p2p.commonapi.NodeHandle[] handles = new NodeHandle[0];
		        if (manager != null) {
		          clients = manager.getClients();
		          handles = manager.getChildren();
		        }
		         
		        // the subscriber is already one of our children
            if (Arrays.asList(handles).contains(sMessage.getSubscriber())) {
              sMessage.setPreviousHop(getLocalNodeHandle());
              return false;
            }

		        if (policy.allowSubscribe(sMessage, clients, handles)) {
		          logger.finer(endpoint.getId()+": Hijacking subscribe message from "+
		                           sMessage.getSubscriber()+" for topic "+
		                           sMessage.getTopic());
		           // add the child
                addChild(sMessage.getTopic(), sMessage.getSubscriber());
                sMessage.setPreviousHop(getLocalNodeHandle());
                return false;
		        }

		        logger.finer(endpoint.getId()+": Rejecting subscribe message from "+
		                       sMessage.getSubscriber()+" for topic "+
		                       sMessage.getTopic());
		        
		        // With no manager, a rejected subscribe has nowhere to go in this tree, so normal
		        // routing continues. Since every manager-null case returns earlier, manager is
		        // non-null from here on.
		        if (manager == null) {
              // we couldn't find a place to put it
		          sMessage.setPreviousHop(getLocalNodeHandle());
              return true;
            }
		      }

                   
		      // if we are here, then this is not our message.
		      // create the to visit stack and forward on
		      aMessage.addVisited(endpoint.getLocalNodeHandle());
		      // build the visit stack
		      policy.directAnycast(
		        aMessage,
		        manager.getParent(),
		        manager.getChildren()
		      );
		      // set ourself as the source
		      aMessage.setSource(endpoint.getLocalNodeHandle());
		     
		      
		      // Dead handles are popped until a live one is found or the stack runs out.
		      rice.p2p.commonapi.NodeHandle nh = aMessage.getNext();
		      while (nh != null && !nh.isAlive())
		    	  nh = aMessage.getNext();
		      
		      
		      logger.finer(endpoint.getId()+": Forwarding anycast message for topic "+
		                   aMessage.getTopic()+"on to "+
		                   nh);
		      // An exhausted stack means no node accepted. The requester is sent an exception
		      // reply when the content is LannovoContent, and a subscriber is sent a
		      // SubscribeFailedMessage.
		      if (nh == null) {
		        // anycast failed
		        
		    	  logger.finer(endpoint.getId()+": Anycast "+aMessage+" failed.");
		    	  
		    	  LannovoContent dc = (LannovoContent)aMessage.getContent();
		    	  if (dc != null) {
		    	  Hashtable ht = dc.getData();
		    	  
		    	  Hashtable<String, Object> send = new Hashtable<String, Object>();
		    	  
		    	  // Which key names the result depends on the request. With REPLICA set, OBJECT is
		    	  // copied unchanged. Otherwise OBJ gets OBJECT plus ":RESULT", or, when OBJECT is
		    	  // absent, the request's own OBJ.
		    	  if(ht.get("REPLICA") != null)
		    		  	send.put("OBJECT", ht.get("OBJECT"));
		    	  else
		    		  if(ht.get("OBJECT") != null)
		    			  	send.put("OBJ", ht.get("OBJECT") + ":RESULT");
		    		  	else
		    		  		send.put("OBJ", ht.get("OBJ"));
		    	  
		    	  send.put("TYPE", "EXCEPTION");
					send.put("METHOD", ht.get("METHOD"));
					send.put("TIMESTAMP", ht.get("TIMESTAMP"));
					send.put("object", new NotSatisfiedException());
		        
		          
			        
		          rice.p2p.commonapi.NodeHandle anc = (rice.p2p.commonapi.NodeHandle) ht.get("SOURCE_NHANDLE");
						LannovoContent content = new LannovoContent(send);
						// Sent directly to the requester named by SOURCE_NHANDLE, with a Topic
						// derived from the reply data, as in the no-manager case above.
						endpoint.route( anc.getId(),new DirectMessage(anc, new Topic( HashGenerator.generateSessionHash(send) ), content), anc);
		    	  }
						
		        
		        if( aMessage instanceof SubscribeMessage ) {
		          SubscribeMessage sMessage = (SubscribeMessage) aMessage;	
              logger.finer(endpoint.getId()+": Sending SubscribeFailedMessage to "+
                            sMessage.getSubscriber());
            
		          endpoint.route(
              sMessage.getSubscriber().getId(),
                new SubscribeFailedMessage(getLocalNodeHandle(),sMessage.getTopic(),sMessage.getId()),
                sMessage.getSubscriber());
              
            }
		      } else {
		        // send the message directly to the next live node
            endpoint.route(nh.getId(), aMessage, nh);
          }
            
              // Either way this node has dealt with the message, so the overlay must not route it
              // further.
              aMessage.setPreviousHop(getLocalNodeHandle());
		      return false;
        
		    }
		    
		   // This is a scribe message. They should all go directly to their
		   // destination unless something goes wrong.        
		    ((ScribeMessage) message.getMessage()).setPreviousHop(getLocalNodeHandle());
		    return true;
		  }
		  
		  /**
		   * Kernel-specific message types are handled here and return early. PublishMessage and
		   * other plain Scribe messages go to ScribeImpl.deliver at the end.
		   */
		  public void deliver(rice.p2p.commonapi.Id id, Message message) {
		    
		   // This runs on the topic root. The interceptor is stored with a null application, only
		   // its id and node handle, and it is lost if the root has no manager yet.
		   if (message instanceof InterceptorSubscribeMessage ) {
			   
			   InterceptorSubscribeMessage iMessage = (InterceptorSubscribeMessage)message;
			   TopicManager manager = (TopicManager) topics.get(iMessage.getTopic());
			   
			   if (manager == null)
				   logger.fine("The root has no manager for this topic!!!");
			   else {
				   	logger.finer("Added new interceptor to the root.");
					manager.addInterceptor(iMessage.getInterceptorId(), null, iMessage.getInterceptorHandle());
			   }
			   
			   return;
		   }
		   
		   if (message instanceof InterceptorUnsubscribeMessage ) {
			   
			   InterceptorUnsubscribeMessage iMessage = (InterceptorUnsubscribeMessage)message;
			   TopicManager manager = (TopicManager) topics.get(iMessage.getTopic());
			   
			   if (manager == null)
				   logger.fine("The root has no manager for this topic!!!");
			   else {
				   	logger.finer("Removed interceptor from the root.");
					manager.removeInterceptor(iMessage.getInterceptorId());
			   }
			   
			   return;
		   }
		   
		   
		   // Sent by update from a node that lost the root role. Interceptors whose id is already
		   // known are skipped, so repeated transfers create no duplicates.
		   if (message instanceof InterceptorDataMessage ) {
			   
			   InterceptorDataMessage iMessage = (InterceptorDataMessage)message;
			   TopicManager manager = (TopicManager) topics.get(iMessage.getTopic());
			   
			   if (manager == null)
				   logger.fine("The root has no manager for this topic!!!");
			   else {
				   logger.finer("Received interceptor data from old root...");
				   Iterator it = iMessage.getInterceptors().iterator();
				   
				   while(it.hasNext()) {
					   logger.finer("Interceptor clients received by the message: "+iMessage 
							   .getInterceptors());
					   logger.finest("Interceptor clients in the topic manager: "+manager.getInterceptors()+"\n");
					   
					   InterceptorApp intApp = (InterceptorApp)it.next();
					   
					   if (!manager.existsInterceptor(intApp.getInterceptorId() )) {
						 logger.fine("Adding new interceptor.");  
					   	 manager.addInterceptor(intApp.getInterceptorId(), intApp.getApplication(), intApp.getApplicationNodeHandle());
					   }
				   }
			   }
			   
			   return;
		   }
		  
      // Hands the content to every client of the topic; without a manager for the topic it is
      // dropped silently.
      if ( message instanceof DirectMessage ) {
        
        DirectMessage dMessage = (DirectMessage)message;
        TopicManager manager = (TopicManager) topics.get(dMessage.getTopic());
        if (manager != null) {
          
          rice.p2p.scribe.ScribeClient[] clients = manager.getClients();
          for (int i = 0; i < clients.length; i++) {
           
            clients[i].deliver(dMessage.getTopic(), dMessage.getContent());
          
          }         
        }
      
        return;
        
      }
      
		    if ( message instanceof PublishRequestMessage ) {
		      
		      PublishRequestMessage prMessage = (PublishRequestMessage)message;
		      TopicManager manager = (TopicManager) topics.get(prMessage.getTopic());
		      
		      logger.finer(endpoint.getId()+": Received publish request message with data "+prMessage.getContent()+" for topic "+prMessage.getTopic());     
          
		      // Each pass either publishes, forwards to a live interceptor, or removes one dead
		      // interceptor, so the loop ends after at most one pass per interceptor plus one.
		      if (manager != null) {
              
		    	  while (true) {
		    		
		              //check if we have any interceptors
                if (!manager.containsInterceptors()) {
	             	 logger.fine("Publishing without interception.");
	             	 
                    // The PublishMessage is passed back into deliver, and since it matches no
                    // branch above it reaches ScribeImpl.deliver, which publishes it.
                    deliver(prMessage.getTopic().getId(),
		                new PublishMessage(
		                  prMessage.getSource(),
		                  prMessage.getTopic(),
		                  prMessage.getContent()));
                    return;
		             }
                
		             
              logger.finer("Entering interception phase...");
           
              ArrayList interceptors = manager.getInterceptors();
           
              
              // Interceptors run in list order. The full list, this head included, travels with
              // the message because the receiving node pops the head itself.
              InterceptorApp app = (InterceptorApp)interceptors.get(0);
                 
              logger.finest("The next interceptor is alive? "+app.getApplicationNodeHandle().isAlive());
              
              
              if (app.getApplicationNodeHandle().isAlive()) {
              
            //injecting InterceptorMessage in the network
              endpoint.route(app.getApplicationNodeHandle().getId(), 
              new InterceptorMessage(getLocalNodeHandle(),
                    prMessage.getSource(),
                    prMessage.getTopic(),
                    prMessage.getContent(),
                    interceptors
              ), app.getApplicationNodeHandle());
              
              return;
              }
              // A dead head interceptor is removed from the root's manager for good, and the next
              // one is tried.
              manager.removeInterceptor(app.getInterceptorId());
              
            }
              
		      } else {
		        // This branch does not return, so after logging the request also reaches
		        // ScribeImpl.deliver below.
		        logger.fine(endpoint.getId()+": Received publish request message for non-existent topic "+prMessage.getTopic()+" - dropping on floor.");
		      }
		      
		    }
		    
		    if (message instanceof InterceptorMessage) {
		    	
		logger.finer("Interception message received.");
		      
		      InterceptorMessage iMessage = (InterceptorMessage)message;
		      TopicManager manager = (TopicManager) topics.get(iMessage.getTopic());
		      if (manager == null) {
		        logger.finer(endpoint.getId()+": Received interceptor message for non-existent topic "+iMessage.getTopic()+" - dropping on floor.");
		      } else {
		    	  // Normal publication happens only at the root and only when the message carries
		    	  // the finished flag, set by continueInterception or by the failure path below.
		    	  if (isRoot(iMessage.getTopic()) && iMessage.isInterceptionFinished())
		    	  {
		    		  logger.fine("Publishing normally after interception...");
		    		  deliver(iMessage.getTopic().getId(),
				                new PublishMessage(
				                  getLocalNodeHandle(),
				                  iMessage.getTopic(),
				                  iMessage.getContent()));
		    	  }
		    	  else{
		    		  
	    		//hand the message to the next interceptor
		    logger.finer("Intercepting...");  
	    		
	    		ArrayList interceptors = iMessage.getInterceptors();
	    		
	    		try {
	    		
	    		// The head of the carried list names this node's interceptor. It is removed before
	    		// the handler gets the rest, so the handler receives only the interceptors still
	    		// to run.
	    		InterceptorApp app = (InterceptorApp)interceptors.get(0);
	    		
    		  	interceptors.remove(0);
	    	  	String intKey = app.getInterceptorId();
	    	  	
	    	  	// The interceptor's client is looked up by id in this node's manager and must be a
	    	  	// NotificationParser, or the cast fails.
	    	  	NotificationParser np = (NotificationParser)manager.getInterceptorClient(intKey);
	    	  	
	    	  	Hashtable content = ((LannovoContent)iMessage.getContent()).getData();
	    	  	np.receiveInterceptorMessage(content, interceptors);
	    	  	
	    	  	
	    	  	
	    	 	
	    		} catch (IndexOutOfBoundsException abe) {
	    			
	    			logger.warning("Distributed interception failure!!! - Sending message to group members without being intercepted.");
		        
		    		  		endpoint.route(iMessage.getTopic().getId(), new InterceptorMessage(getLocalNodeHandle(), getLocalNodeHandle(), iMessage.getTopic(), iMessage.getContent(), interceptors, true), null);
		    	  	
		    		  
		    	 	  
		      }
	    	  			  	  
	    	  
		      
		      }
		    
		      }
		    return;
		    
		    }
		    
		    super.deliver(id,message);
		    
		  }
		  
		  /**
		   * Resumes the chain after an interceptor has handled evt. The topic is rebuilt from the
		   * hash of evt, so messages reach the right root only if that hash equals the id of the
		   * topic being published. For example, with interceptors [A dead, B alive], A is removed
		   * and B's node receives the list [B]. It then pops B and passes an empty list to B's
		   * parser.
		   */
		  public void continueInterception(Hashtable evt, ArrayList interceptors) {
			  
			  rice.p2p.scribe.Topic topic = new Topic( HashGenerator.generateSessionHash( evt ) );
			 
			  while( interceptors.size() != 0 ) {
				  
				    InterceptorApp iApp = (InterceptorApp)interceptors.get(0);
				    rice.p2p.commonapi.NodeHandle interceptorHandle = iApp.getApplicationNodeHandle();
				    logger.finest("Resuming interception process... - to interceptor "+ iApp.getInterceptorId() );
				    if(interceptorHandle.isAlive()) {
					    endpoint.route(interceptorHandle.getId(), new InterceptorMessage(getLocalNodeHandle(),getLocalNodeHandle(), topic, new LannovoContent(evt), interceptors), interceptorHandle);
					    return;
				    }
				    else
				    {	
				    	logger.finer("Interceptor dead... Proceeding to next one...");
					    // A dead interceptor is removed only from the carried list, not from the
					    // root's manager.
					    interceptors.remove(0);
				    }
					    
			    
			  }
				
			  logger.finer("Sending message back to multicast group root...");
			  
			  // With no interceptor left, the content goes to the root flagged finished, and the
			  // root publishes it.
			  endpoint.route(topic.getId(), new InterceptorMessage(getLocalNodeHandle(), getLocalNodeHandle(),topic, new LannovoContent(evt), interceptors, true), null);
			

		 }
		 
		 /**
		  * The parent is read before the client is removed. When removeClient returns true, the
		  * topic is dropped locally and, if there was a parent, an UnsubscribeMessage is sent to
		  * it.
		  */
		 public void unsubscribe(lannovo.core.Topic topic, Client client) {
			  logger.finer(endpoint.getId()+": Unsubscribing client "+client+" from topic "+topic);
			  if (topics.get(topic) != null) {
			    TopicManager manager = (TopicManager) topics.get(topic);
			    rice.p2p.commonapi.NodeHandle parent = manager.getParent();
			    if (manager.removeClient((ScribeClient) client)) {
			      topics.remove(topic);
			      if (parent != null){
			        endpoint.route(null, new UnsubscribeMessage(handle, (rice.p2p.scribe.Topic)topic), parent);
              }
			    }
			  } else {
			  logger.warning(endpoint.getId()+": Attempt to unsubscribe client "+client+" from unknown topic "+topic);
		      }
		      }
		 
		 public void subscribe(lannovo.core.Topic topic, Client client) {
			  super.subscribe((rice.p2p.scribe.Topic)topic, (ScribeClient)client);
			}
		 
		 /**
		  * True only when the anycast's LannovoContent data holds GET_COMPONENT_INSTANCE. Any
		  * exception while reading it, such as a null or non-LannovoContent content, yields false.
		  */
		 private boolean checkComponentInstance(AnycastMessage aMessage) {
			 
			 try {
				 
				 LannovoContent dc = (LannovoContent)aMessage.getContent();
 		  			Hashtable ht = dc.getData();
				 
				if (ht.get("GET_COMPONENT_INSTANCE") != null)
					return true;
					
			 } catch (Exception e) {}
			 
			 return false;
			 
		 }
		 
		 
}
