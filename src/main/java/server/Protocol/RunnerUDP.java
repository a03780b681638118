/*
 * Handles one received UDP datagram on its own thread. Datagrams from this machine's own addresses
 * are skipped. The first text line names the message type, and the remaining lines carry
 * serialized users or pseudos. The handler updates the application's active-user list and
 * HelloServlet's notifications, and answers connection and pseudo-change requests by unicast to
 * the sender's IP.
 */
package server.Protocol;

import java.io.IOException;
import java.net.DatagramPacket;

import server.Controller.ChatApp;
import server.JavaEEHelloWorld.HelloServlet;
import server.Model.Utilisateur;

class RunnerUDP implements Runnable {
    final DatagramPacket data;
    ChatApp app;

    public RunnerUDP(DatagramPacket data, ChatApp app) {
        this.data = data;
        this.app=app;
    }

    @Override
    public void run() {
        // This code will be executed by the thread when it is started
        System.out.println("Thread started");
        // Decodes only the valid getLength bytes of the buffer with the platform default charset.
        String received= new String(data.getData(), 0, data.getLength());
        if(!UDPEchange.getMyStringAddresses().contains(data.getAddress().toString().split("/")[1]))
        {
        System.out.println("***********Message recu***********");
        System.out.println(received);
        System.out.println("**********************************");
        // The type strings tested below are all different, so at most one branch handles a
        // datagram.
        String Type = received.split("\n")[0];

        // The request's second line is the joining user. The reply is "Reponse Connexion", then
        // true or false depending on whether the pseudo is free, then this server's user, then one
        // line per user in HelloServlet's list.
        if(Type.equals("Connexion")){
            System.out.println("Reception d'une demande de connexion");
            Utilisateur u=Utilisateur.stringToUtilisateur(received.split("\n")[1]);
            if(!(u.equals(app.getMe()))){
                String reponse="Reponse Connexion\n";
                if(!HelloServlet.pseudoLibre(u.getPseudo())){
                    System.out.println("Pseudo deja present dans la liste");
                    reponse+="false\n";
                }
                else{
                    System.out.println("Ajout d'un nouvel utilisateur dans la liste des Utilisateurs");
                    // The user is added locally and notified to HelloServlet only when the pseudo
                    // was free; the reply is sent in both cases.
                    app.getActifUsers().addList(u);
                    HelloServlet.notify(u, "Connexion d'un Interne");
                    reponse+="true\n"; 
                }

                reponse+= app.getMe().toString()+"\n";

                for (Utilisateur utilisateur : HelloServlet.listeUtil.getActifUsers()) {
                    reponse+=utilisateur.toString()+"\n";
                }
                try {
                    UDPEchange.envoiUnicast(u.getIp(),reponse);
                } catch (IOException e) {
                    System.out.println("Echec de l'envoi du message");
                }

                app.getActifUsers().afficherListeUtilisateurs();


            }
        }

        if(Type.equals("Reponse Connexion")){
            if(received.split("\n")[1].equals("true")){
                Utilisateur u=Utilisateur.stringToUtilisateur(received.split("\n")[2]);
                app.getActifUsers().addList(u);

                    app.getActifUsers().afficherListeUtilisateurs();
                }
            else{
                System.out.println("Pseudo deja pris");
                // A refused pseudo marks this node as not connected.
                UDPEchange.setConnecte(false);
            }

        }

        if(Type.equals("Demande Modification Pseudo")){
            Utilisateur Source = Utilisateur.stringToUtilisateur(received.split("\n")[1]);
            if(!(Source.equals(app.getMe()))){

                String nouveau=received.split("\n")[2];
                
                String Message="";
                if(HelloServlet.pseudoLibre(nouveau)){

                    Message="Bon Choix Pseudo\n"+nouveau;
                }

                else{
                    Message="Mauvais Choix Pseudo\n";
                }
                System.out.println(Message);
                try {
                    UDPEchange.envoiUnicast(Source.getIp(),Message);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
            }


        }

        if(Type.equals("Modification pseudo reussi")){
            Utilisateur Source = Utilisateur.stringToUtilisateur(received.split("\n")[1]);
            if(!(Source.equals(app.getMe()))){
                String nouveau=received.split("\n")[2];
                HelloServlet.notify(Source, "Modification pseudo reussi\n" + Source.toString() + "\n" + nouveau);
                if(app.getActifUsers().appartient(Source))
                    app.getActifUsers().modifierList(Source.getPseudo(),nouveau);
                else
                    app.getActifUsers().addList(Source);
            }
        }


        if(Type.equals("Mauvais Choix Pseudo")){
            System.out.println("Ce choix de pseudo est d\u00c3\u00a9j\u00c3\u00a0 pris il te faut en choisir un autre");
            UDPEchange.setPseudoValide(false);
        }

        if(Type.equals("Bon Choix Pseudo")){



        }

        // HelloServlet is notified before the user is removed from the local active list.
        if (Type.equals("Deconnexion")){
            HelloServlet.notify(Utilisateur.stringToUtilisateur(received.split("\n")[1]), "Deconnexion d'un Interne");
            app.getActifUsers().supprimerList(Utilisateur.stringToUtilisateur(received.split("\n")[1]));
            
        }
    }
    }
}
