package lannovo.samples.manycall;

import lannovo.ERemote;
import lannovo.annotation.LannovoRemoteInterface;
import lannovo.annotation.Granularity;
import lannovo.annotation.RemoteMethod;
import lannovo.exception.RemoteException;

/**
 * This example shows the usage of the "multicall" granularity. This specific example uses the
 * manycall granularity.
 * 
 * In this case the return type used is that of a basic class wrapper (i.e. Integer).
 */

// This annotation is needed to generate the correspondent stub class.
@LannovoRemoteInterface
public interface Voting extends ERemote 
{
    /**
     * Each target's vote adds to currentVotes; the two conditions below decide where it runs and
     * when the ballot stops.
     */
    @RemoteMethod(granularity=Granularity.MANYCALL)
    public Integer vote(Integer currentVotes, Integer maxVotes, String party)
            throws RemoteException;

    // This is the local condition that is going to be evaluated at each one of the targets.
    @RemoteMethod(granularity=Granularity.MANYCALL_LOCAL_CONDITION)
    public boolean voteCondition(Integer currentVotes, Integer maxVotes, String party)
            throws RemoteException;

    // This is the global condition of the ballot.
    @RemoteMethod(granularity=Granularity.MANYCALL_GLOBAL_CONDITION)
    public boolean voteGlobalCondition(Integer currentVotes, Integer maxVotes, String party)
            throws RemoteException;
}
