package server.Protocol;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import server.Controller.ChatApp;
import server.JavaEEHelloWorld.HelloServlet;
import server.Model.MessageHorodate;
import server.Model.Utilisateur;

public class Proxy implements PropertyChangeListener{
    /**
     * Inbound side; its socket and streams are cached from the session in the constructor.
     */
    SessionClavardage sessionClavardageA;
    Socket linkA;
    ObjectOutputStream outToA;
    ObjectInputStream inFromA;

    Utilisateur utilisateurA;
    /**
     * Copy of A carrying this server's IP, used as the sender of everything forwarded to B.
     */
    Utilisateur fauxUtilisateurA;

    /**
     * Outbound side, created only once initialiserSessionB finds and reaches the recipient; null
     * before that.
     */
    SessionClavardage sessionClavardageB;
    Socket linkB;
    ObjectOutputStream outToB;
    ObjectInputStream inFromB;

    Utilisateur utilisateurB;
    /**
     * The recipient exactly as A named it in the initialisation message, used as the sender of
     * everything forwarded back to A.
     */
    Utilisateur fauxUtilisateurB;


    public Proxy(SessionClavardage sessionClavardageA){
        this.sessionClavardageA = sessionClavardageA;
        linkA = sessionClavardageA.getLink();
        outToA = sessionClavardageA.getOut();
        inFromA = sessionClavardageA.getIn();
        // Registration makes this proxy receive A's message and end-of-session events on A's
        // reader thread.
        this.sessionClavardageA.addPropertyChangeListener(this);

    }

    /**
     * Looks up the recipient, opens session B to it and sends B an initialisation message that
     * appears to come from A. Any failure closes A's socket, which ends A's reader loop with
     * "FinDeLaSession".
     */
    private void initialiserSessionB(Utilisateur utilisateurA, Utilisateur utilisateurB){
        Utilisateur uB = utilisateurB;
        // Keeps A's own version of the recipient, because uB may be replaced by the version found
        // in the user lists.
        fauxUtilisateurB = utilisateurB;

        System.out.println("Initialisation de la session avec B");

        boolean uBTrouve = false;
        //Verifier dans les listes distants puis les listes locaux
        try {
        //Verifier Utilisateur dans les listes distants
            uB=HelloServlet.listeUtil.getIDList(utilisateurB.getId());
            System.out.println("Utilisateur B trouve dans les listes distants");
            uBTrouve=true;
        } catch (Exception e) {
            try {
                //Verifier Utilisateur dans les listes locaux
                uB=ChatApp.getInstance().getActifUsers().getIDList(utilisateurB.getId());
                System.out.println("Utilisateur B trouve dans les listes locaux");
                uBTrouve=true;
                
            } catch (Exception exception) {
            //Si utilisateur B introuvable : interruption de la session
                try {
                    System.out.println("Utilisateur B introuvable : interruption de la session entre " +
                     utilisateurA.getPseudo() + " et " + utilisateurB.getPseudo());
                    // Closing A's socket makes A's blocked read fail, so A fires "FinDeLaSession"
                    // and propertyChange closes linkA again; linkB is still null there.
                    linkA.close();
                } catch (IOException e1) {
                }
            }
        }

        if (uBTrouve){
            //Si l'utilisateur B a été trouvé
            System.out.println("Utilisateur B trouve dans les listes utilisateurs");
            this.utilisateurB = uB;
            try {
                // Connects to the found user's IP on port 5000; the constructor rethrows
                // connection failures, which are handled just below.
                this.sessionClavardageB = new SessionClavardage(uB, ChatApp.getInstance());
            } catch (IOException e) {
                //Si utilisateur B injoignable : interruption de la session
                System.out.println("Utilisateur B injoignable : interruption de la session");
                try {
                    linkA.close();
                } catch (IOException e1) {
                }
                // Returns before any B field is set, so linkB stays null for the end-of-session
                // handler.
                return;
            }
            this.linkB = sessionClavardageB.getLink();
            this.inFromB = sessionClavardageB.getIn();
            this.outToB = sessionClavardageB.getOut();
            this.sessionClavardageB.addPropertyChangeListener(this);

            this.utilisateurA = utilisateurA;
            // Session A now addresses its outgoing messages to A, so replies forwarded from B
            // reach A.
            this.sessionClavardageA.setU2(utilisateurA);
            //copie de A avec l'IP du proxy, qui est celle du serveur
            this.fauxUtilisateurA = new Utilisateur(utilisateurA.getPseudo(), utilisateurA.getPort(), ChatApp.getInstance().getMe().getIp());
            this.fauxUtilisateurA.setId(utilisateurA.getId());
            
            this.sessionClavardageB.initierSession(fauxUtilisateurA);
            
        }
        
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt){
        String sA, sB;
        MessageHorodate msghA, msghB;
        switch (evt.getPropertyName()) {
            case "MessageRecuDeA": 
               {
                System.out.println("Message recu de A :");
                // Pops the oldest message A queued; it is null when the queue is empty, and then
                // nothing is done.
                msghA = sessionClavardageA.getDernierMsg();
                if (msghA != null){
                    if (msghA.getType()==3){ //Demande d'initialiser une session de clavarage
                    
                        System.out.println("Message d'initialisation recu de A");
                        //message d'initialisation donc je cree la session avec B
                        initialiserSessionB(msghA.getSource(), msghA.getDestinataire());
                    }
                    else if (msghA.getType()==2){ //Demande d'arreter la session
                        System.out.println("Message d'arret recu de A");
                        // Sends B a stop message and closes B's socket, then closes A's socket.
                        sessionClavardageB.arretSession();
                        try {
                            this.linkA.close();
                        } catch (IOException e) {}
                        

                    }
                else{
                    System.out.println("Message normal recu de A");
                    //Ajout de la mention Proxy au message
                    sA = "Proxy " + msghA.getMessage();
                    this.sessionClavardageB.envoiMsg(sA, fauxUtilisateurA);

                }       
               }
            }
                break;

            case "MessageRecuDeB": {
                msghB = sessionClavardageB.getDernierMsg();
                System.out.println("Message recu de B :");
                //Recup message d'initialisation
                if (msghB != null){
                    if (msghB.getType()==3){ //Demande d'initialiser une session de clavardage
                        // B's session was opened by this proxy, so an initialisation from B has
                        // nothing to set up.
                        System.out.println("Message d'initialisation recu de B, message ignore");
                    }
                    else if (msghB.getType()==2){//Demande d'arrêter la session
                        System.out.println("Message d'arret recu de B");
                        sessionClavardageA.arretSession();
                        try {
                            this.linkB.close();
                        } catch (IOException e) {}

                    }
                    else{
                    System.out.println("Message normal de B");
                    //Ajout de la mention Proxy au message
                    sB = "Proxy " + msghB.getMessage();
                    // Forwarded under A's own version of the recipient, so A sees the user it
                    // addressed as the sender.
                    this.sessionClavardageA.envoiMsg(sB, fauxUtilisateurB);
                    }
                }
            }
                break;
            
            // Fired by either session when its reader stops. Both sockets are closed, and the null
            // check covers the case where B was never reached. This case has no break and
            // continues into default.
            case "FinDeLaSession": //cas où une des deux sessions s'est arrêté normalement ou anormalement
                try {
                    this.linkA.close();
                } catch (IOException e) {
                } finally{
                    try {
                        if (this.linkB != null) //B n'est pas joint si la session a ete interrompue
                            this.linkB.close();
                    } catch (IOException e) {}
                }

            default:
                break;
        }

    }




}
