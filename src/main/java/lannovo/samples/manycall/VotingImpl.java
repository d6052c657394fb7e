/*
 * Server side of the manycall ballot: vote adds 15 to the running total passed in, voteCondition
 * accepts only the party name "Party time!", and voteGlobalCondition holds once the total reaches
 * the maximum.
 */
package lannovo.samples.manycall;

import lannovo.LannovoRemoteObject;
import lannovo.exception.RemoteException;

import java.util.Properties;

/**
 * This example shows the usage of the "multicall" granularity. This specific example uses the
 * manycall granularity.
 */
public class VotingImpl extends LannovoRemoteObject
    implements Voting {

    public VotingImpl() {
        super();
    }

    public VotingImpl(Properties env) throws RemoteException {
        super(env);
        System.out.println("[Voting] object created.");
    }

    public Integer vote(Integer currentVotes, Integer maxVotes, String party) {

        System.out.println("[vote] called.");
        int votes = currentVotes.intValue();
        // Each call adds 15 to the incoming count, so a start of 0 returns 15.
        votes += 15;
        return new Integer(votes);
    }

    public boolean voteCondition(Integer currentVotes, Integer maxVotes, String party) {
        if (party.equals("Party time!") == true)
            return true;
        return false;
    }

    public boolean voteGlobalCondition(Integer currentVotes, Integer maxVotes, String party) {
        // The test is inclusive: a total of 20 against a maximum of 20 already satisfies it.
        if (currentVotes.intValue() >= maxVotes.intValue())
            return true;
        return false;
    }
}
