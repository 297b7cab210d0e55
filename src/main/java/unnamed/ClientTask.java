/*
 * Runs one Client cycle, pads the whole run to at least one second, then queues a ResultCallback
 * through the midlet's callSerially.
 */
package unnamed;

import com.clearhub.pushclient.Client;

public final class ClientTask implements Runnable {
    
    public ClientTask(Client client){ this.client = client; }
    
    public void run(){
        long t = System.currentTimeMillis();
        Client.runCycle(client);
        // wait out the rest of one second
        long delay = 1000L - (System.currentTimeMillis() - t);
        // For example, a cycle that took 300 ms waits another 700 ms.
        if( delay > 0 ) RuntimeUtils.waitFor(new Object(), delay);
        GameMidlet.getInstance().callSerially(new ResultCallback(this));
    }
    
    private final Client client;
}
