package lannovo.samples.interception;

import lannovo.EInterceptor;
import lannovo.annotation.LannovoRemoteInterface;

/**
 * This interface extends EInterceptor interface, which is part of the intrinsically available 
 * infrastructure in Lannovo.
 * 
 * This sample interceptor only prints out messages on the server's standard output, as a proof 
 * of concept.
 */
@LannovoRemoteInterface
public interface LogInterceptor extends EInterceptor {

}
