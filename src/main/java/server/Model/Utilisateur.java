package server.Model;

import java.net.InetAddress;
import java.net.UnknownHostException;

/*
 * @param id: cest un identifiant permettant d'identifier l'utilisateur: par defaut les premiers caracteres du nom d'hote
 * @param Ip: l'adresse Ip de l'utilisateur
 * @param pseudo: le pseudo associe a la machine.
 * @param port: quelle port il utilise pour communiquer
 */
public class Utilisateur {
    private String pseudo;
    private Integer port;
    private InetAddress ip;
    private String id;

    Integer TAILLE_MAX = 5;
    /*
     * Le constructeur de la classe Utilisateur qui prend en entrer un pseudo, un port et une ip */

    public Utilisateur(String pseudo, Integer port, InetAddress ip) {
        this.setPseudo(pseudo);
        this.setPort(port);
        this.ip = ip;
        // l'id est le nom d'hote tronque a TAILLE_MAX caracteres
        String nomHote = ip.getHostName();
        if (nomHote.length() > TAILLE_MAX)
            nomHote = nomHote.substring(0, TAILLE_MAX);
        this.id = nomHote;
    }

    /*************************
     * Getter/Setter
     *************************/
    public String getPseudo() {
        return pseudo;
    }

    public void setPseudo(String pseudo) {
        this.pseudo = pseudo;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public InetAddress getIp() {
        return ip;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        String s = "";
        s += "pseudo " + this.pseudo + " | ";
        s += "port " + this.port.toString() + " | ";
        s += "ip " + this.ip.toString() + " | ";
        s += "id " + this.id.toString() + " | ";
        return s;
    }

    public static Utilisateur stringToUtilisateur(String s) {
        System.out.println("utilisateur:");
        System.out.println(s);
        Integer port = 0;
        String ip = "";
        String id = "";

        // le format est celui produit par toString
        String[] mots = s.split(" ");
        // Lecture du pseudo
        String name = mots[1];
        // Lecture du port
        port = Integer.parseInt(mots[4]);
        // Lecture d'IP
        ip = mots[7];
        // Lecture de l'ID
        System.out.println(mots[10]);
        id = mots[10];
        // Creation Utilisateur

        Utilisateur user = null;
        try {
            user = new Utilisateur(name, port, InetAddress.getByName(ip.split("/")[1]));
            user.setId(id);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // retour
        return user;
    }

    public Boolean equals(Utilisateur u) {
        return this.getId().equals(u.getId());
    }

    public void setIP(InetAddress ip) {
        this.ip = ip;
    }

    public void setId(String id) {
        this.id = id;
    }
}
