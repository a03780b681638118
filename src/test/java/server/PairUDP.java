package server;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.function.BooleanSupplier;

import server.Controller.ChatApp;
import server.Model.Utilisateur;
import server.Protocol.UDPEchange;

// Utilisateur joue par un test : une socket UDP sur son adresse 127.0.0.x, au port du serveur
public class PairUDP {
    public final Utilisateur utilisateur;
    private final DatagramSocket socket;

    public PairUDP(String pseudo, String ip) throws IOException {
        utilisateur = utilisateur(pseudo, ip);
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(utilisateur.getIp(), UDPEchange.PORT));
    }

    // utilisateur dont l'id est le pseudo
    public static Utilisateur utilisateur(String pseudo, String ip) throws UnknownHostException {
        Utilisateur u = new Utilisateur(pseudo, UDPEchange.PORT, InetAddress.getByName(ip));
        u.setId(pseudo);
        return u;
    }

    // l'utilisateur tel que le serveur le presente : avec l'IP du serveur
    public String vuDuServeur() {
        Utilisateur u = new Utilisateur(utilisateur.getPseudo(), utilisateur.getPort(), ChatApp.getInstance().getMe().getIp());
        u.setId(utilisateur.getId());
        return u.toString();
    }

    // envoi au port UDP du serveur sur 127.0.0.1
    public void envoyer(String message) throws IOException {
        byte[] donnees = message.getBytes();
        socket.send(new DatagramPacket(donnees, donnees.length, InetAddress.getLoopbackAddress(), UDPEchange.PORT));
    }

    // prochain message recu, ou null s'il n'en vient aucun dans le delai
    public String recevoir(int delaiMs) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
        socket.setSoTimeout(delaiMs);
        try {
            socket.receive(packet);
            return new String(packet.getData(), 0, packet.getLength());
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    public void vider() throws IOException {
        while (recevoir(50) != null) {
        }
    }

    // attend qu'un autre fil du serveur ait rendu la condition vraie
    public static void attendre(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
