package server.Protocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

import server.Controller.ChatApp;

// Classe UDPEchange : envoi (broadcast, unicast) et ecoute des messages UDP sur un port unique
public class UDPEchange {
    // port UDP utilise pour l'envoi et l'ecoute
    public static final int PORT = 4321;
    // propriete systeme : si elle est donnee, le broadcast part vers cette seule adresse
    public static final String BROADCAST = "chat.broadcast";
    private static final int TAILLE_MAX = 65507;

    private static volatile boolean connecte = true;
    private static volatile boolean pseudoValide = true;

    // interfaces actives hors boucle locale
    private static ArrayList<NetworkInterface> interfacesReseau() throws SocketException {
        ArrayList<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp() && !ni.isLoopback()) {
                interfaces.add(ni);
            }
        }
        return interfaces;
    }

    // adresse IPv4 de la machine sur le reseau local, ou l'adresse de boucle locale
    public static InetAddress getCurrentIp() {
        try {
            for (NetworkInterface ni : interfacesReseau()) {
                for (InetAddress adresse : Collections.list(ni.getInetAddresses())) {
                    if (adresse instanceof Inet4Address) {
                        return adresse;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return InetAddress.getLoopbackAddress();
    }

    // adresses de toutes les interfaces de la machine, sans le "/" du debut
    public static ArrayList<String> getMyStringAddresses() {
        ArrayList<String> adresses = new ArrayList<String>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress adresse : Collections.list(ni.getInetAddresses())) {
                    adresses.add(adresse.getHostAddress());
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return adresses;
    }

    // envoi a l'adresse de broadcast de chaque interface, ou a l'adresse du reglage BROADCAST
    public static void EnvoiBroadcast(String message) throws IOException {
        ArrayList<InetAddress> destinations = new ArrayList<InetAddress>();
        String reglage = System.getProperty(BROADCAST);
        if (reglage != null) {
            destinations.add(InetAddress.getByName(reglage));
        } else {
            for (NetworkInterface ni : interfacesReseau()) {
                for (InterfaceAddress adresse : ni.getInterfaceAddresses()) {
                    if (adresse.getBroadcast() != null) {
                        destinations.add(adresse.getBroadcast());
                    }
                }
            }
        }
        for (InetAddress destination : destinations) {
            envoiUnicast(destination, message);
        }
    }

    public static void envoiUnicast(InetAddress ip, String message) throws IOException {
        byte[] donnees = message.getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(donnees, donnees.length, ip, PORT));
        }
    }

    // ecoute du port UDP (partage avec les autres programmes de la machine) : un
    // RunnerUDP par message recu
    public static void ecouteUDP(ChatApp app) {
        try (MulticastSocket socket = new MulticastSocket(PORT)) {
            System.out.println("Ecoute UDP activee");
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[TAILLE_MAX], TAILLE_MAX);
                socket.receive(packet);
                new Thread(new RunnerUDP(packet, app)).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean getConnecte() {
        return connecte;
    }

    public static void setConnecte(boolean valeur) {
        connecte = valeur;
    }

    public static boolean getPseudoValide() {
        return pseudoValide;
    }

    public static void setPseudoValide(boolean valeur) {
        pseudoValide = valeur;
    }
}
