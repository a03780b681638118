/*
 * Runs HelloServlet inside an embedded Jetty server on a free loopback port and drives its text
 * protocol with raw HTTP POSTs, while two PairUDP sockets catch the UDP announcements the server
 * sends out. demarrer points the broadcast setting at bob's address before anything is sent, so
 * every broadcast reaches bob's socket. The first GET makes Jetty call HelloServlet.init, and the
 * startup announcement that follows is captured once for all tests. Before each test, both user
 * lists are reset so bob is the only internal user, and any pending datagrams are drained so each
 * test reads only its own traffic.
 */
package server.JavaEEHelloWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.PairUDP;
import server.Controller.ChatApp;
import server.Model.Utilisateur;
import server.Protocol.UDPEchange;

// HelloServlet dans un vrai conteneur (Jetty) ; le reseau local est joue par bob (127.0.0.2),
// l'utilisateur externe par alice (127.0.0.3)
public class HelloServletTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static URI adresse;
    private static PairUDP lan, alice;
    private static HttpResponse<String> premiereReponse;
    private static String annonceDemarrage;

    @BeforeClass
    public static void demarrer() throws Exception {
        System.setProperty(UDPEchange.BROADCAST, "127.0.0.2");
        lan = new PairUDP("bob", "127.0.0.2");
        alice = new PairUDP("alice", "127.0.0.3");
        // Port 0 lets Jetty pick any free port. The real port is read back from the first
        // connector when the URI is built.
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler contexte = new ServletContextHandler();
        contexte.addServlet(HelloServlet.class, "/hello-servlet");
        jetty.setHandler(contexte);
        jetty.start();
        adresse = URI.create("http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort()
                + "/hello-servlet");
        // la premiere requete lance HelloServlet.init
        premiereReponse = CLIENT.send(HttpRequest.newBuilder(adresse).build(), HttpResponse.BodyHandlers.ofString());
        // Waits up to one second for the broadcast sent during init. If none arrives, null is
        // stored and demarrageRejointLeReseauLocal fails.
        annonceDemarrage = lan.recevoir(1000);
    }

    @Before
    public void reinitialiser() throws Exception {
        // Clears the servlet's external list and the internal list, then puts bob back, so tests
        // are independent of each other's connections.
        HelloServlet.listeUtil.getActifUsers().clear();
        ChatApp.getInstance().getActifUsers().getActifUsers().clear();
        ChatApp.getInstance().getActifUsers().addList(lan.utilisateur);
        lan.vider();
        alice.vider();
    }

    // POST envoye depuis l'adresse donnee, comme par un utilisateur sur sa machine ; rend le corps de la reponse
    private static String post(String depuis, String corps) throws Exception {
        // Binds the local end to the given 127.0.0.x address with an ephemeral port, so the
        // servlet sees that address as the client's IP.
        try (Socket liaison = new Socket(InetAddress.getByName(adresse.getHost()), adresse.getPort(),
                InetAddress.getByName(depuis), 0)) {
            // HTTP/1.0 makes the server close the connection after replying, which lets
            // readAllBytes return. Content-Length is the character count, which equals the byte
            // count for ASCII bodies.
            liaison.getOutputStream().write(("POST " + adresse.getPath() + " HTTP/1.0\r\nContent-Length: "
                    + corps.length() + "\r\n\r\n" + corps).getBytes());
            String reponse = new String(liaison.getInputStream().readAllBytes());
            // Keeps only the body: it skips the headers up to the first blank line, plus the four
            // CR LF CR LF characters.
            return reponse.substring(reponse.indexOf("\r\n\r\n") + 4);
        }
    }

    private static String post(String corps) throws Exception {
        return post("127.0.0.3", corps);
    }

    private static void abonnerAlice() throws Exception {
        // Registers alice as an external user, then drains the resulting announcements so the test
        // only sees what comes after.
        post("Connexion\n" + alice.utilisateur);
        lan.vider();
        alice.vider();
    }

    @Test
    public void demarrageRejointLeReseauLocal() {
        assertEquals("Connexion\n" + ChatApp.getInstance().getMe(), annonceDemarrage);
        assertTrue(ChatApp.getInstance().isConnecte());
    }

    @Test
    public void getRenvoieLaPageDEtat() {
        assertEquals(200, premiereReponse.statusCode());
        assertTrue(premiereReponse.body().contains("<h1>Server en fonctionnement (ChatApp_AL_NM) !</h1>"));
    }

    @Test
    public void connexionExterneListeTousLesUtilisateursEtPrevientLesDeuxCotes() throws Exception {
        // The reply lists every user as the server presents them, with the server's IP: alice
        // first, then bob, each line ending in a newline.
        assertEquals("Reponse Connexion\ntrue\n" + alice.vuDuServeur() + "\n" + lan.vuDuServeur() + "\n",
                post("Connexion\n" + alice.utilisateur));
        assertEquals("Connexion Externe\n" + alice.vuDuServeur(), lan.recevoir(1000));
        assertEquals("Connexion Externe\n" + alice.vuDuServeur(), alice.recevoir(1000));

        assertEquals("Reponse Connexion\nfalse", post("Connexion\n" + alice.utilisateur));
        // le pseudo d'un interne est pris aussi
        assertEquals("Reponse Connexion\nfalse", post("Connexion\n" + PairUDP.utilisateur("bob", "127.0.0.3")));
        // Of the two refused attempts, neither added an entry, so alice is still the only external
        // user.
        assertEquals(1, HelloServlet.listeUtil.getActifUsers().size());
    }

    @Test
    public void modificationPseudoExterne() throws Exception {
        abonnerAlice();
        assertEquals("Reponse Pseudo\ntrue", post("Pseudo\n" + alice.utilisateur + "\nalicia"));
        assertNotNull(HelloServlet.listeUtil.getPseudoList("alicia"));
        assertNull(HelloServlet.listeUtil.getPseudoList("alice"));
        String annonce = "Modification pseudo reussi\n" + alice.utilisateur + "\nalicia";
        assertEquals(annonce, lan.recevoir(1000));
        assertEquals(annonce, alice.recevoir(1000));

        // Uses the renamed user with id alice, so the request targets alice's existing entry;
        // asking again for its current pseudo is refused.
        Utilisateur alicia = PairUDP.utilisateur("alicia", "127.0.0.3");
        alicia.setId("alice");
        assertEquals("Reponse Pseudo\nfalse", post("Pseudo\n" + alicia + "\nalicia"));
        // le pseudo du serveur est pris aussi
        assertEquals("Reponse Pseudo\nfalse", post("Pseudo\n" + alicia + "\nroot"));
    }

    @Test
    public void unAutreNePeutNiRenommerNiDeconnecter() throws Exception {
        abonnerAlice();
        assertEquals("Reponse Pseudo\nfalse", post("127.0.0.5", "Pseudo\n" + alice.utilisateur + "\nmallory"));
        post("127.0.0.5", "Deconnexion\n" + alice.utilisateur);
        assertNotNull(HelloServlet.listeUtil.getPseudoList("alice"));
        assertNull(lan.recevoir(300));
    }

    @Test
    public void deconnexionExterne() throws Exception {
        abonnerAlice();
        assertEquals("Reponse Deconnexion", post("Deconnexion\n" + alice.utilisateur));
        assertTrue(HelloServlet.listeUtil.getActifUsers().isEmpty());
        assertEquals("Deconnexion\n" + alice.vuDuServeur(), lan.recevoir(1000));
        assertEquals("Deconnexion\n" + alice.vuDuServeur(), alice.recevoir(1000));
    }

    @Test
    public void messageInconnuNeChangeRien() throws Exception {
        abonnerAlice();
        // An unrecognised command gets an empty response body and causes no broadcast.
        assertEquals("", post("Bonjour\n" + alice.utilisateur));
        assertEquals(1, HelloServlet.listeUtil.getActifUsers().size());
        assertNull(lan.recevoir(300));
        assertNull(alice.recevoir(300));
    }
}
