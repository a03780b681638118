/*
 * Thread that runs UDPEchange's UDP listening loop for the given application.
 */
package server.Protocol;

import server.Controller.ChatApp;

public class RunnerEcouteUDP extends Thread{
    ChatApp app;

    public RunnerEcouteUDP(ChatApp app) {
        this.app=app;
    }

    @Override
    public void run(){
        UDPEchange.ecouteUDP(this.app);
    }

}
