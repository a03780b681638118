/*
 * Background thread that listens for chat connections on TCP port 5000. For each accepted
 * connection it creates a session, queues it, wraps it in a Proxy that relays it, and fires
 * "NouvelleSession". Consumers registered through addPropertyChangeListener can then pop queued
 * sessions in arrival order with getSessionClavardage.
 */
package server.Protocol;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import server.Controller.ChatApp;

public class RunnerEcouteTCP extends Thread{
    public ChatApp app;
    private PropertyChangeSupport pcs;
    /**
     * FIFO queue of sessions: the accept loop and addSession append, and getSessionClavardage
     * removes from the front.
     */
    private ArrayList<SessionClavardage> ListeSessions = new ArrayList<SessionClavardage>();
    /**
     * Holds a reference to each proxy so it stays reachable while it relays.
     */
    private ArrayList<Proxy> listeProxy = new ArrayList<Proxy>();
    

    public RunnerEcouteTCP(ChatApp app) {
        this.app=app;
        pcs = new PropertyChangeSupport(this);
        // Starts listening as soon as the object is built; app is assigned first because run
        // passes it on.
        start();
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl){
        pcs.addPropertyChangeListener("NouvelleSession", pcl);
    }


    public void ecouteTCP(ChatApp app){
        System.out.println("Ecoute TCP activee");
    
    
    
        try {
          ServerSocket ss = new ServerSocket(5000);
          System.out.println("Socket d'ecoute cree");
          while (true){
            System.out.println("Attente Session de clavardage");
            Socket link = ss.accept();
            System.out.println("Creation d'une session de clavardage");
            SessionClavardage session = new SessionClavardage(link,app);
            ListeSessions.add(session);

            //Creation d'un proxy pour chaque session
            listeProxy.add(new Proxy(session));
            // The old and new values differ, so every accepted connection produces one event.
            pcs.firePropertyChange("NouvelleSession", false, true);
          }
    

        }catch (Exception e) {
          e.printStackTrace();
          return;
        }
    }

    public void addSession(SessionClavardage session){
        ListeSessions.add(session);
        pcs.firePropertyChange("NouvelleSession", false, true);
    }

    public SessionClavardage getSessionClavardage(){
        // Removes the oldest queued session; ArrayList.remove throws IndexOutOfBoundsException
        // when the queue is empty.
        return ListeSessions.remove(0);
    }

    @Override
    public void run(){
        this.ecouteTCP(this.app);
    }




}
