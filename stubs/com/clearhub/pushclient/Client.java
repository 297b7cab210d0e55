package com.clearhub.pushclient;

/**
 * Stand-in for the outside push-client library, which can't be had: only the member that ClientTask
 * calls. This app runs its own push service (AppService), and nothing in it creates a Client, so a
 * cycle here has no work to do.
 */
public class Client {
    public static void runCycle(Client client) {
    }
}
