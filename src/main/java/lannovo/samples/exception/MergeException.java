/*
 * A remote exception that carries only a message; this sample's merge throws it.
 */
package lannovo.samples.exception;

public class MergeException extends lannovo.exception.RemoteException
{  
  public MergeException(String msg) {
    super(msg);
  }  
}
