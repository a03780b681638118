package server.Protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import server.PairUDP;
import server.Controller.ChatApp;
import server.Model.MessageHorodate;
import server.Model.Utilisateur;

// Sessions de clavardage sur TCP : l'utilisateur interne B ecoute sur 127.0.0.3:5000, aussi
// l'ecoute du serveur sur toutes les adresses au port 5000 ne peut pas s'ouvrir dans cette JVM
public class ProxyTest {
    private static ChatApp app;
    private static ServerSocket ecouteB;
    private static Utilisateur a, b;

    @BeforeClass
    public static void preparer() throws Exception {
        app = ChatApp.getInstance("root", UDPEchange.PORT);
        ecouteB = new ServerSocket(5000, 50, InetAddress.getByName("127.0.0.3"));
        // Makes accept throw after five seconds instead of hanging when the server never connects
        // to B.
        ecouteB.setSoTimeout(5000);
        b = PairUDP.utilisateur("bob", "127.0.0.3");
        app.getActifUsers().addList(b);
        a = PairUDP.utilisateur("alice", "127.0.0.2");
    }

    private static void envoyer(ObjectOutputStream out, Utilisateur destinataire, Utilisateur source, String texte,
            int type) throws IOException {
        out.writeObject(new MessageHorodate(destinataire, source, texte, type).toString());
    }

    private static MessageHorodate lire(ObjectInputStream in) throws Exception {
        return MessageHorodate.stringToMessageHorodate((String) in.readObject());
    }

    /**
     * Returns true only on an IOException other than a timeout, such as end of stream. The timeout
     * catch must come first because SocketTimeoutException is a subclass of IOException. A message
     * that arrives, or silence for five seconds, both count as still open.
     */
    private static boolean fermee(ObjectInputStream in) throws Exception {
        try {
            in.readObject();
            return false;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    // A se connecte au serveur, qui lui donne un Proxy comme la boucle de RunnerEcouteTCP,
    // puis envoie l'initialisation vers le destinataire donne
    private static class ClientA {
        final ObjectOutputStream out;
        final ObjectInputStream in;

        /**
         * A's output stream is created first, writing its header before the server side is built.
         * A's ObjectInputStream, whose constructor blocks until the peer's header arrives, is
         * created only after the Proxy exists.
         */
        ClientA(ServerSocket ecoute, Utilisateur destinataire) throws Exception {
            Socket liaison = new Socket(InetAddress.getLoopbackAddress(), ecoute.getLocalPort());
            liaison.setSoTimeout(5000);
            out = new ObjectOutputStream(liaison.getOutputStream());
            new Proxy(new SessionClavardage(ecoute.accept(), app));
            in = new ObjectInputStream(liaison.getInputStream());
            envoyer(out, destinataire, a, "true", 3);
        }
    }

    @Test
    public void relaieLaSessionEntreAEtB() throws Exception {
        InetAddress ipServeur = app.getMe().getIp();
        // Bob as A sees him: same pseudo, but with the server's IP, since external users address
        // internal ones through the server.
        Utilisateur bVuParA = PairUDP.utilisateur("bob", ipServeur.getHostAddress());
        try (ServerSocket ecoute = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            ClientA clientA = new ClientA(ecoute, bVuParA);

            // After the type 3 initialisation, the proxy has opened a TCP connection to B's
            // listener.
            Socket liaisonB = ecouteB.accept();
            liaisonB.setSoTimeout(5000);
            // B opens its output stream first, so its header goes out before its input stream
            // waits for the server's header.
            ObjectOutputStream versServeurB = new ObjectOutputStream(liaisonB.getOutputStream());
            ObjectInputStream depuisServeurB = new ObjectInputStream(liaisonB.getInputStream());
            MessageHorodate init = lire(depuisServeurB);
            assertEquals(3, init.getType());
            assertEquals("alice", init.getSource().getPseudo());
            // The proxy rewrites the source IP to the server's own, so B sees alice as if she were
            // at the server.
            assertEquals(ipServeur, init.getSource().getIp());

            envoyer(clientA.out, bVuParA, a, "bonjour", 1);
            MessageHorodate recuParB = lire(depuisServeurB);
            // Relayed text arrives with "Proxy " in front of the message A sent.
            assertEquals("Proxy bonjour", recuParB.getMessage());
            assertEquals("alice", recuParB.getSource().getPseudo());
            assertEquals(ipServeur, recuParB.getSource().getIp());

            envoyer(versServeurB, a, b, "salut", 1);
            MessageHorodate recuParA = lire(clientA.in);
            assertEquals("Proxy salut", recuParA.getMessage());
            assertEquals("bob", recuParA.getSource().getPseudo());

            // A type 2 "." ends the session, and the proxy then closes both connections.
            envoyer(clientA.out, bVuParA, a, ".", 2);
            assertTrue(fermee(depuisServeurB));
            assertTrue(fermee(clientA.in));

            // un destinataire inconnu du serveur ferme la liaison avec A
            assertTrue(fermee(new ClientA(ecoute, PairUDP.utilisateur("inconnu", "127.0.0.5")).in));
            // de meme un destinataire connu dont le port 5000 est ferme
            app.getActifUsers().addList(PairUDP.utilisateur("carol", "127.0.0.6"));
            assertTrue(fermee(new ClientA(ecoute, PairUDP.utilisateur("carol", ipServeur.getHostAddress())).in));
        }
    }

    @Test
    public void demarrerSessionEstPriseParChatApp() throws Exception {
        app.activerEcouteTCP();
        // demarrerSession blocks until B's side answers, so it runs on another thread while this
        // thread accepts as B and writes B's stream header.
        Future<?> demarrage = Executors.newSingleThreadExecutor().submit(() -> {
            app.demarrerSession("bob");
            return null;
        });
        Socket liaisonB = ecouteB.accept();
        new ObjectOutputStream(liaisonB.getOutputStream());
        demarrage.get(5, TimeUnit.SECONDS);

        // ChatApp a retire la session annoncee par l'ecoute TCP pour s'y abonner
        Field champ = ChatApp.class.getDeclaredField("runnerEcouteTCP");
        champ.setAccessible(true);
        RunnerEcouteTCP ecouteTCP = (RunnerEcouteTCP) champ.get(app);
        assertThrows(IndexOutOfBoundsException.class, ecouteTCP::getSessionClavardage);
    }
}
