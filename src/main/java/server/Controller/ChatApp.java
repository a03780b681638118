package server.Controller;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.InetAddress;

import server.Model.ListUtilisateurs;
import server.Model.Utilisateur;
import server.Protocol.RunnerEcouteTCP;
import server.Protocol.RunnerEcouteUDP;
import server.Protocol.SessionClavardage;
import server.Protocol.UDPEchange;

//Classe ChatApplication : Permet de gerer les applications codées sur le controller et sur la vue en même temps 
public class ChatApp implements PropertyChangeListener {
    private ListUtilisateurs actifUsers = new ListUtilisateurs();
    private Utilisateur me;
    private static ChatApp chatapp = null;
    private RunnerEcouteTCP runnerEcouteTCP;
    private RunnerEcouteUDP runnerEcouteUDP;
    private boolean connecte;

    public boolean isConnecte() {
        return connecte;
    }

    /***
     * Constructeur de la classe
     * 
     * @param pseudo : String
     * @param port   : Integer
     */
    public ChatApp(String pseudo, Integer port) {

        // récupérer ip automatiquement
        InetAddress ip = UDPEchange.getCurrentIp();
        this.me = new Utilisateur(pseudo, port, ip);
        this.connecte = false;
    }

    /***
     * Une Méthode getInstance() statique est ajoutée
     * pour préparer le contrôleur à gérer une seule instance de la classe ChatApp.
     * 
     * @param pseudo : String
     * @param port   : Integer
     * @return l'instance unique de la classe ChatApp instanciée
     */
    public static synchronized ChatApp getInstance(String pseudo, Integer port) {
        if (ChatApp.chatapp == null) {
            ChatApp.chatapp = new ChatApp(pseudo, port);
        }
        return ChatApp.chatapp;
    }

    /***
     * Retourne l'instance deja creee, ou null si aucune n'a ete creee
     * 
     * @return l'instance unique de la classe ChatApp
     */
    public static ChatApp getInstance() {
        return ChatApp.chatapp;
    }

    /***
     * Permet de modifier le pseudo local de l'utilisateur par le pseudo nouveau
     * spécifié
     * Cette méthode inclut la vérification d'unicité du pseudo avant de demander la
     * modification du pseudo de l'utilisateur
     * 
     * @param nouveau : String
     * @return un booléen, vrai si le changement a été accepté, faux sinon
     */
    // Demande de modification de pseudo
    public Boolean modifierPseudo(String nouveau) throws IOException {
        // Faire la verification
        String broadcastMessage = "Demande Modification Pseudo" + "\n" +
                getMe().toString() + "\n" +
                nouveau + "\n";
        UDPEchange.EnvoiBroadcast(broadcastMessage);// cela doit etre envoye en broadcast

        // attente des reponses
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (UDPEchange.getPseudoValide()) {
            System.out.println("Modification pseudo reussie");
            // Demander la modification a tout le monde
            broadcastMessage = "Modification pseudo reussi" + "\n" +
                    getMe().toString() + "\n" +
                    nouveau + "\n";
            UDPEchange.EnvoiBroadcast(broadcastMessage);
            // Modification de la liste locale
            getActifUsers().modifierList(getMe().getPseudo(), nouveau);
            getMe().setPseudo(nouveau);// Pseudo de mon utilisateur
            System.out.println("Changement pseudo accepte, nouvelle liste des utilisateurs actifs:");
            getActifUsers().afficherListeUtilisateurs();
            return true;

        } else {
            System.out.println("Echec Modification pseudo");
            UDPEchange.setPseudoValide(true);
            return false;

        }

    }

    /***
     * Permet de se connecter à l'application
     * Cette méthode inclut la vérification d'unicité du pseudo avant de valider la
     * connexion
     * 
     * @param pseudo : String
     * @return vrai si la connexion a reussi, faux sinon
     */

    public Boolean connexion(String pseudo) throws IOException {
        me.setPseudo(pseudo);
        String broadcastMessage = "Connexion" + "\n" +
                getMe().toString();
        UDPEchange.EnvoiBroadcast(broadcastMessage);// cela doit etre envoye en broadcast

        // attente des reponses
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (UDPEchange.getConnecte()) {
            System.out.println("Connexion reussie");
            connecte = true;
            return true;
        } else {
            System.out.println("Connexion echoue");
            UDPEchange.setConnecte(true);
            return false;
        }

    }

    public void activerEcouteTCP() {
        runnerEcouteTCP = new RunnerEcouteTCP(this);
        runnerEcouteTCP.addPropertyChangeListener(this);

    }

    public void demarrerSession(String pseudo) throws IOException {
        Utilisateur u2 = actifUsers.getPseudoList(pseudo);
        SessionClavardage session = new SessionClavardage(u2, this);
        runnerEcouteTCP.addSession(session);
    }

    public void activerEcouteUDP() {

        runnerEcouteUDP = new RunnerEcouteUDP(this);
        runnerEcouteUDP.start();

    }

    /***
     * Permet de se déconnecter
     */
    public void deconnexion() throws IOException {
        String broadcastMessage = "Deconnexion" + "\n" +
                getMe().toString();
        UDPEchange.EnvoiBroadcast(broadcastMessage);
        connecte = false;
        System.exit(0);
    }



    public Utilisateur getMe() {
        return this.me;
    }

    public ListUtilisateurs getActifUsers() {
        return this.actifUsers;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        switch (evt.getPropertyName()) {

            case "NouvelleSession":

                SessionClavardage session = this.runnerEcouteTCP.getSessionClavardage();

                session.addPropertyChangeListener(this);

                break;
        }

    }

}
