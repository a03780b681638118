package server.Protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static server.PairUDP.attendre;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.PairUDP;
import server.Controller.ChatApp;
import server.JavaEEHelloWorld.HelloServlet;
import server.Model.Utilisateur;

// Messages UDP des utilisateurs du reseau local : bob (127.0.0.2) est aussi la cible du
// broadcast ; alice (127.0.0.4) est un utilisateur externe
public class RunnerUDPTest {
    private static final ExecutorService FIL = Executors.newSingleThreadExecutor();
    private static ChatApp app;
    private static PairUDP bob, alice;
    private static ArrayList<Utilisateur> internes;

    @BeforeClass
    public static void demarrer() throws Exception {
        System.setProperty(UDPEchange.BROADCAST, "127.0.0.2");
        bob = new PairUDP("bob", "127.0.0.2");
        alice = new PairUDP("alice", "127.0.0.4");
        // alice is added before the listener starts, so forwarded announcements have an external
        // user to go to.
        HelloServlet.listeUtil.addList(alice.utilisateur);
        app = ChatApp.getInstance("root", UDPEchange.PORT);
        internes = app.getActifUsers().getActifUsers();
        app.activerEcouteUDP();
        // Gives the listening thread time to bind the port before the first datagram is sent.
        Thread.sleep(500); // le temps que l'ecoute s'ouvre
    }

    @Before
    public void reinitialiser() throws Exception {
        internes.clear();
        bob.vider();
        alice.vider();
    }

    @Test
    public void connexionInterne() throws Exception {
        bob.envoyer("Connexion\n" + bob.utilisateur);
        // The reply lists the server itself and alice, each followed by a newline.
        assertEquals("Reponse Connexion\ntrue\n" + app.getMe() + "\n" + alice.utilisateur + "\n", bob.recevoir(1000));
        assertEquals("Connexion Externe\n" + bob.vuDuServeur(), alice.recevoir(1000));
        assertEquals("bob", internes.get(0).getId());

        // Same pseudo as an existing entry but a different id, so the request is refused and no
        // second entry appears.
        Utilisateur memePseudo = PairUDP.utilisateur("bob", "127.0.0.2");
        memePseudo.setId("bob2");
        bob.envoyer("Connexion\n" + memePseudo);
        assertTrue(bob.recevoir(1000).startsWith("Reponse Connexion\nfalse\n"));
        assertEquals(1, internes.size());
        assertNull(alice.recevoir(300)); // un refus n'est pas annonce

        // le pseudo d'un utilisateur externe est pris aussi
        bob.envoyer("Connexion\n" + PairUDP.utilisateur("alice", "127.0.0.2"));
        assertTrue(bob.recevoir(1000).startsWith("Reponse Connexion\nfalse\n"));
    }

    @Test
    public void demandeModificationPseudo() throws Exception {
        internes.add(bob.utilisateur);
        bob.envoyer("Demande Modification Pseudo\n" + bob.utilisateur + "\nrobert");
        assertEquals("Bon Choix Pseudo\nrobert", bob.recevoir(1000));
        bob.envoyer("Demande Modification Pseudo\n" + bob.utilisateur + "\nbob");
        assertEquals("Mauvais Choix Pseudo\n", bob.recevoir(1000));
    }

    @Test
    public void modificationPseudoReussiRenommeLEntree() throws Exception {
        internes.add(PairUDP.utilisateur("bob", "127.0.0.2"));
        bob.envoyer("Modification pseudo reussi\n" + bob.utilisateur + "\nrobert");
        assertEquals("Modification pseudo reussi\n" + bob.utilisateur + "\nrobert", alice.recevoir(1000));
        // The rename happens on a RunnerUDP thread, so attendre polls up to 100 times every 20 ms
        // until it shows.
        attendre(() -> app.getActifUsers().getPseudoList("robert") != null);
        assertEquals(1, internes.size());
        assertEquals("bob", internes.get(0).getId());
    }

    @Test
    public void deconnexionInterne() throws Exception {
        internes.add(PairUDP.utilisateur("bob", "127.0.0.2"));
        bob.envoyer("Deconnexion\n" + bob.utilisateur);
        assertEquals("Deconnexion\n" + bob.vuDuServeur(), alice.recevoir(1000));
        attendre(internes::isEmpty);
    }

    @Test
    public void modifierPseudoDuServeur() throws Exception {
        // modifierPseudo waits for the network's verdict, so it runs on FIL while this thread
        // answers as bob.
        Future<Boolean> refus = FIL.submit(() -> app.modifierPseudo("bob"));
        assertEquals("Demande Modification Pseudo\n" + app.getMe() + "\nbob\n", bob.recevoir(1000));
        bob.envoyer("Mauvais Choix Pseudo\n");
        assertFalse(refus.get());
        // After a refusal, no success announcement follows.
        assertNull(bob.recevoir(100));

        String avant = app.getMe().toString();
        // With bob silent this time, the call returns true and the new pseudo is applied.
        assertTrue(app.modifierPseudo("admin"));
        assertEquals("admin", app.getMe().getPseudo());
        // Drains the request first; the next datagram is the success announcement, which carries
        // the old user and the new pseudo.
        bob.recevoir(1000); // la demande
        assertEquals("Modification pseudo reussi\n" + avant + "\nadmin\n", bob.recevoir(1000));
    }

    @Test
    public void connexionRefuseeParLeReseauLocal() throws Exception {
        // The connection attempt runs on FIL. bob's "false" reply, sent with his own user, makes
        // connexion return false.
        Future<Boolean> connexion = FIL.submit(() -> app.connexion(app.getMe().getPseudo()));
        assertEquals("Connexion\n" + app.getMe(), bob.recevoir(1000));
        bob.envoyer("Reponse Connexion\nfalse\n" + bob.utilisateur);
        assertFalse(connexion.get());
    }
}
