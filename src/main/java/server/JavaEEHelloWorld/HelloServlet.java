package server.JavaEEHelloWorld;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import server.Controller.ChatApp;
import server.Model.ListUtilisateurs;
import server.Model.Utilisateur;
import server.Protocol.UDPEchange;

// @WebServlet permet de déclarer une classe comme étant un servlet
@WebServlet(name = "helloServlet", value = "/hello-servlet")

// Toute servlet doit hériter de la classe du package
// javax.servlet.http.HttpServlet
public class HelloServlet extends HttpServlet {

    // Attribut
    private String message;
    public static ListUtilisateurs listeUtil = new ListUtilisateurs(); // les utilisateurs externes actifs au reseau;
    private ChatApp chatapp;

    /*************************************************************************************
     *****************                                                                                         ********************
     *****************    Methode de Notification qui sera utilise par les methode subsribe ********************
     ************************               update et unsubs                                 *********************
     *************************************************************************************/

    // notifier tout les internes et les externes
    public static void notify(Utilisateur u, String type) {
        Utilisateur utilisateur = new Utilisateur(u.getPseudo(), u.getPort(), u.getIp());
        utilisateur.setId(u.getId());
        System.out.println(u);
        utilisateur.setIP(ChatApp.getInstance().getMe().getIp());
        System.out.println(u);
        System.out.println(utilisateur);
        boolean envoiAuxInternes = true;
        boolean envoiAuxExternes = true;

        String broadcastMessage = "";
        // Determiner le type de notification
        switch (type) {
            case "Connexion d'un Interne":
                System.out.println("Connexion d'un interne");
                // L'interne se connecte donc on notifie les externes mais pas les internes
                broadcastMessage = "Connexion Externe" + "\n" +
                        utilisateur.toString();
                envoiAuxExternes = true;
                envoiAuxInternes = false;
                break;
            case "Connexion d'un Externe":
                System.out.println("Connexion d'un externe");
                // L'externe se connecte alors tout le monde est notifie
                broadcastMessage = "Connexion Externe" + "\n" +
                        utilisateur.toString();
                envoiAuxExternes = true;
                envoiAuxInternes = true;
                break;
            case "Deconnexion d'un Interne":
                System.out.println("Deconnexion d'un Interne");

                broadcastMessage = "Deconnexion" + "\n" +
                        utilisateur.toString();
                envoiAuxExternes = true;
                envoiAuxInternes = false;

                break;
            case "Deconnexion d'un Externe":
                System.out.println("Deconnexion d'un Externe");

                broadcastMessage = "Deconnexion" + "\n" +
                        utilisateur.toString();
                envoiAuxExternes = true;
                envoiAuxInternes = true;
                break;

            default:
                broadcastMessage = type;
                System.out.println(broadcastMessage);
                // le prefixe "Externe" demande aussi l'envoi aux internes et est retire du message
                if (type.startsWith("Externe")) {
                    envoiAuxExternes = true;
                    envoiAuxInternes = true;
                    broadcastMessage = broadcastMessage.substring(7);
                    System.out.println(broadcastMessage);

                } else {
                    envoiAuxExternes = true;
                    envoiAuxInternes = false;
                }
                break;
        }

        // Envoi de la notification
        if (envoiAuxInternes) {
            try {
                UDPEchange.EnvoiBroadcast(broadcastMessage);// cela doit etre envoye en broadcast
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (envoiAuxExternes) {
            for (Utilisateur utilDistant : listeUtil.getActifUsers()) {
                try {
                    System.out.println("J'envoie à " + utilDistant.getPseudo());
                    UDPEchange.envoiUnicast(utilDistant.getIp(), broadcastMessage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**************************
     ***** Fonctionnement Sevlet(Init,destroy.doGet et doPost *****
     ***** Decryptage du message et envoi de la reponse *****
     ***** Afficher les utilisateurs
     */

    // L'init est appelee une fois au demarrage du servlet
    public void init() {
        message = "Server en fonctionnement (ChatApp_AL_NM) !";
        this.chatapp = ChatApp.getInstance("root", UDPEchange.PORT);
        chatapp.activerEcouteUDP();// activer ecoute UDP
        chatapp.activerEcouteTCP();// Activer ecoute TCP
        try {
            if (chatapp.connexion("root")) {

                System.out.println("Connexion au réseau local réussi");

            } else {

                System.out.println("Connexion au réseau local échoué");
            }
        } catch (IOException e) {

            e.printStackTrace();

        }
    }
    // Afficher les utilisateurs

    public static void afficherUtilisateurs() {
        System.out.println("**************************");
        System.out.println("Liste utilisateurs internes:");
        ChatApp.getInstance().getActifUsers().afficherListeUtilisateurs();
        System.out.println("Liste utilisateurs externes:");
        listeUtil.afficherListeUtilisateurs();
        System.out.println("**************************");
    }

    // la fonction qui traite la requete get
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        System.out.println("Requête reçu!");
        response.setContentType("text/html");

        PrintWriter out = response.getWriter();
        out.println("<html><body>");
        out.println("<h1>" + message + "</h1>");
        out.println("</body></html>");
    }

    /************************
     ***** Methode de subsscribe *****
     ***** Permet  de verifer l'unicité du pseudo **
     ***** recu et d'ajouter l'utilisateur externe au réseau *****
     ***** grace a sa place dans la liste des utilisateurs
     ***** notifier tout le reseaux en envoyant le message avec le flag
     */

    public synchronized boolean subscribe(Utilisateur u) {
        boolean unique = false;
        System.out.println(u.toString());
        if (pseudoLibre(u.getPseudo())) {// si le pseudo n'est pris par personne
            listeUtil.addList(u);
            unique = true;
            listeUtil.afficherListeUtilisateurs();
            // envoyer le flag à tout le monde;
            notify(u, "Connexion d'un Externe");
        }
        return unique;
    }

    /***********************
     ***** Methode pour le mettre a jour le pseudo   *****
     ***** de l'utilisateur si le nouveau pseudo est unique et *****
     ***** notification du changemet de pseudo de l'utilisateur au reseau
     */
    public synchronized boolean update(Utilisateur u, String nouveau) {
        boolean unique = false;
        if (pseudoLibre(nouveau)) {
            listeUtil.modifierList(u.getPseudo(), nouveau);
            unique = true;
            listeUtil.afficherListeUtilisateurs();
            // envoyer le flag à tout le monde;
            notify(u, "ExterneModification pseudo reussi" + "\n" +
                    u.toString() + "\n" + nouveau);

        }
        return unique;
    }

    /****************************
     ***** Methode de unsubscribe pour le retrait de l'utilisateur si la deconnexion *****
     ***** Permet de deconnecter l'utilisateur externe au service quand *****
     ***** Notification avec le flag Deconnexion aussi
     */

    private synchronized void unsubscribe(Utilisateur u) {
        // premierement envoi de notification a tout le personne
        notify(u, "Deconnexion d'un Externe");

        System.out.println("Suppression de la liste");

        listeUtil.supprimerList(u);
    }

    // vrai si le pseudo n'est pris ni par un externe, ni par un interne, ni par le serveur
    public static boolean pseudoLibre(String pseudo) {
        ChatApp app = ChatApp.getInstance();
        return listeUtil.verifierUnicite(pseudo) && app.getActifUsers().verifierUnicite(pseudo)
                && !pseudo.equals(app.getMe().getPseudo());
    }

    // vrai si la requete vient de l'adresse de l'externe inscrit sous ce pseudo et cet id
    private static boolean vientDe(HttpServletRequest request, Utilisateur u) throws UnknownHostException {
        Utilisateur inscrit = listeUtil.getPseudoList(u.getPseudo());
        return inscrit != null && inscrit.getId().equals(u.getId())
                && inscrit.getIp().equals(InetAddress.getByName(request.getRemoteAddr()));
    }

    /*****************
     ***** Methode pour la gestion des requetes *****
     ***** lecture du buff de request et traitement du contenu et flag*****
     ***** reponse avec les differentes valeur de listes des utilisateur */

    // la fonction qui traite la requete post
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Declaration
        ArrayList<String> body = new ArrayList<String>();
        String line;
        InetAddress serverIP;
        line = request.getReader().readLine();
        serverIP = ChatApp.getInstance().getMe().getIp();
        System.out.println("Requete recue");
        // Lire le message
        while (line != null) {
            body.add(line);
            line = request.getReader().readLine();
        }
        switch (body.get(0)) {

            case "Connexion":
                boolean unique = subscribe(Utilisateur.stringToUtilisateur(body.get(1)));
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                // Creation du String de réponse
                String text;
                if (unique) { // if unique et connecter
                    text = "Reponse Connexion\ntrue\n";
                    // envoie des utilisateurs externes du serveur
                    for (Utilisateur u : HelloServlet.listeUtil.getActifUsers()) {
                        Utilisateur utilisateur = new Utilisateur(u.getPseudo(), u.getPort(), u.getIp());
                        utilisateur.setId(u.getId());
                        utilisateur.setIP(serverIP);
                        text += utilisateur.toString() + "\n";
                    }

                    // envoie des utilisateurs internes actifs
                    for (Utilisateur u : chatapp.getActifUsers().getActifUsers()) {
                        Utilisateur utilisateur = new Utilisateur(u.getPseudo(), u.getPort(), u.getIp());
                        utilisateur.setId(u.getId());
                        utilisateur.setIP(serverIP);
                        text += utilisateur.toString() + "\n";

                    }

                } else {
                    text = "Reponse Connexion\nfalse";
                }
                response.getWriter().write(text); // envoie de la reponse
                break;
            case "Deconnexion":
                Utilisateur partant = Utilisateur.stringToUtilisateur(body.get(1));
                if (!vientDe(request, partant)) { // seul l'utilisateur lui-meme peut se deconnecter
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    break;
                }
                unsubscribe(partant);
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                String res = "Reponse Deconnexion";

                response.getWriter().write(res);
                break;
            case "Pseudo":
                Utilisateur auteur = Utilisateur.stringToUtilisateur(body.get(1));
                boolean modif = vientDe(request, auteur) && update(auteur, body.get(2));
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                String text_modif;
                if (modif) { // if unique et connecter
                    text_modif = "Reponse Pseudo\ntrue";
                } else {
                    text_modif = "Reponse Pseudo\nfalse";
                }
                response.getWriter().write(text_modif);
                break;
            default:
                System.out.println("Erreur dans le format du message");

        }

    }

    public void destroy() {

    }
}
