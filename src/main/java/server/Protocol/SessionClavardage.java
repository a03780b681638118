/*
 * One TCP chat connection that exchanges MessageHorodate values serialized as strings. It is
 * either built from an accepted socket (the A side) or by connecting to a user on port 5000 (the B
 * side). Its own thread reads strings, parses them, queues the messages and fires "MessageRecuDeA"
 * or "MessageRecuDeB" depending on the side. Listeners then pop the queue with getDernierMsg. A
 * type 2 message or a read failure fires "FinDeLaSession". Outgoing messages are typed 3 for
 * initialisation, 2 for stop and 1 for normal text.
 */
package server.Protocol;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;

import server.Controller.ChatApp;
import server.Model.MessageHorodate;
import server.Model.Utilisateur;

public class SessionClavardage extends Thread {
  private Socket link;
  private ChatApp app;
  private Utilisateur u2;
  private ObjectOutputStream out;
  private ObjectInputStream in;
  private PropertyChangeSupport pcs;
  /**
   * FIFO filled by the reader thread and drained by getDernierMsg from listener code.
   */
  private ArrayList<MessageHorodate> derniersMsg;
  private boolean sessionA; // utilisee pour differencier la session de clavardage du client1 (connexion A) de celle du client2
                            // (connexion B) quand on utilise un proxy
  private int SessionID;

  /**
   * Accepts java.lang.String and rejects every other class. A rejected object makes readObject
   * throw InvalidClassException, an IOException, which ends the session.
   */
  private static final ObjectInputFilter FILTRE_MESSAGES = ObjectInputFilter.Config.createFilter("java.lang.String;!*");

  public SessionClavardage(Socket link, ChatApp app) {
    this.setLink(link);
    this.setApp(app);

    try {
      // The output stream is created first because the ObjectInputStream constructor blocks until
      // it reads the peer's stream header; if both ends opened their input first, they would wait
      // for each other.
      this.setOut(new ObjectOutputStream(link.getOutputStream()));
      ObjectInputStream ois = new ObjectInputStream(link.getInputStream());
      ois.setObjectInputFilter(FILTRE_MESSAGES);
      this.setIn(ois);
    } catch (Exception e) {
      e.printStackTrace();
      try {
        link.close();
      } catch (IOException e1) {}
    }

    this.derniersMsg = new ArrayList<MessageHorodate>();
    // Only the accepted-socket constructor sets this, so outbound sessions report 0.
    this.SessionID = 2;
    this.sessionA = true;
    this.pcs = new PropertyChangeSupport(this);
    // If stream setup failed, the socket is closed and no reader thread runs.
    if (this.getIn() != null) { // la session ne demarre que si ses flux sont crees
      start();
    }

  }

  public SessionClavardage(Utilisateur u2, ChatApp app) throws IOException {

    this.setU2(u2);
    this.setApp(app);
    try {
      // Same port the TCP listener accepts on.
      Socket s = new Socket(u2.getIp(), 5000);
      this.setOut(new ObjectOutputStream(s.getOutputStream()));
      ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
      ois.setObjectInputFilter(FILTRE_MESSAGES);
      this.setIn(ois);
      this.setLink(s);

    } catch (IOException e) {
      e.printStackTrace();
      // Rethrown so the caller can abandon the relay; no thread is started.
      throw e;
    }

    this.derniersMsg = new ArrayList<MessageHorodate>();
    this.sessionA = false;
    this.pcs = new PropertyChangeSupport(this);
    start();

  }

  public void initierSession(Utilisateur u1){
    // Type 3 with payload "true", addressed to u2 and sent as u1.
    MessageHorodate msgh = new MessageHorodate(this.getU2(), u1, "true", 3);
    try {
      this.getOut().writeObject(msgh.toString());
    } catch (IOException e) {}

  }

  public void addPropertyChangeListener(PropertyChangeListener pcl){
    this.pcs.addPropertyChangeListener("MessageRecuDeA", pcl);
    this.pcs.addPropertyChangeListener("MessageRecuDeB", pcl);
    this.pcs.addPropertyChangeListener("FinDeLaSession", pcl);
  }

  public void arretSession(){
    // Type 2 with payload ".", sent as this server's own user; the socket is closed in finally
    // even if the write fails.
    MessageHorodate msgh = new MessageHorodate(this.getU2(), this.getApp().getMe(), ".", 2);
    try {
      this.getOut().writeObject(msgh.toString());
    } catch (IOException e) {
       
    } finally{
      try {
        this.link.close();
      } catch (IOException e1) {}
      
    }
  }

  public void envoiMsg(String msg, Utilisateur source) {
    // Type 1, addressed to u2 with the given sender, which need not be this server's user.
    MessageHorodate msgh = new MessageHorodate(this.getU2(), source, msg, 1);
    System.out.println("*************MESSAGE ENVOYE**************");
    System.out.println(msgh.toString());
    System.out.println("**************************************");
    try {
      this.getOut().writeObject(msgh.toString());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public MessageHorodate getDernierMsg() {
    MessageHorodate msg = null;
    if (!this.derniersMsg.isEmpty()) {
      // Removes the oldest message; returns null when nothing is queued.
      msg = this.derniersMsg.remove(0);
    }
    return msg;
  }

  @Override
  public void run() {
    String plaintext = null;
    MessageHorodate msg = null;
    System.out.println("Session demarre");
    while (true) {
      try {
        // Blocks until the peer writes; closing the socket from another thread makes this throw an
        // IOException.
        plaintext = (String) this.getIn().readObject();
        System.out.println("Message TCP recu");
        msg = MessageHorodate.stringToMessageHorodate(plaintext);
        System.out.println(msg.toString());
      } catch (ClassNotFoundException e) {

        e.printStackTrace();
      } catch (IOException e) {
        // Any read failure, including a closed socket or a rejected class, ends the thread after
        // notifying listeners.
        this.pcs.firePropertyChange("FinDeLaSession", false, true);
        return;
      }
      // A stop message is neither queued nor announced as a message; the loop exits, then
      // listeners get "FinDeLaSession" and the socket is closed.
      if (msg.getType() == 2) {
        break;
      }
      System.out.println("Message ajoute:");
      System.out.println(msg.toString());
      derniersMsg.add(msg);
      System.out.println("Taille de la liste: " + derniersMsg.size());

      // The event name depends only on which constructor built the session: accepted sessions
      // report A, outbound sessions report B.
      if (this.sessionA) {
        System.out.println("Message recu de A, je previens le proxy");
        this.pcs.firePropertyChange("MessageRecuDeA", false, true);
        System.out.println("Notification envoye");
      } else {
        System.out.println("Message recu de B, je previens le proxy");
        this.pcs.firePropertyChange("MessageRecuDeB", false, true);
      }

      System.out.println("Fin de la boucle");

    }

    this.pcs.firePropertyChange("FinDeLaSession", false, true);
    try {
        this.link.close();
    } catch (IOException e) {}

  }

  public ObjectOutputStream getOut() {
    return out;
  }

  public void setOut(ObjectOutputStream out) {
    this.out = out;
  }

  public ObjectInputStream getIn() {
    return in;
  }

  public void setIn(ObjectInputStream in) {
    this.in = in;
  }

  public void setLink(Socket link) {
    this.link = link;
  }

  public ChatApp getApp() {
    return app;
  }

  public void setApp(ChatApp app) {
    this.app = app;
  }

  public Utilisateur getU2() {
    return u2;
  }

  public void setU2(Utilisateur u2) {
    this.u2 = u2;
  }

  public int getSessionID() {
    return SessionID;
  }

  public Socket getLink(){
    return this.link;
  }
}
