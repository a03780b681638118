/*
 * Keeps an in-memory list of users in which addList lets each pseudo appear at most once. Lookups
 * by pseudo return null when nothing matches, while lookups by IP or id throw an exception;
 * removal and membership go through Utilisateur.equals, which compares ids only.
 */
package server.Model;

import java.net.InetAddress;
import java.util.ArrayList;

/***************************
 *****                                   *******************
 ***** Class d'une liste d'utilisateurs actifs *******
 ***** Class compltete pour la gestion des listes
 **********************************************/

public class ListUtilisateurs {

    /**
     * getActifUsers returns this same list, so callers iterate over and change the live contents.
     */
    private ArrayList<Utilisateur> actifUsers;

    // constructeur utilisateur actif
    public ListUtilisateurs() {
        actifUsers = new ArrayList<Utilisateur>();

    }

    public void addList(Utilisateur u) {
        // A user whose pseudo is already present is skipped silently, and the caller gets no
        // result telling it so.
        if (verifierUnicite(u.getPseudo())) {
            // si l'utilisateur n'existe pas encore dans la liste, on l'ajoute
            actifUsers.add(u);

        }

    }

    // retourne l'utilisateur associe a un pseudo, ou null
    public Utilisateur getPseudoList(String pseudo) {
        for (Utilisateur elem : actifUsers) {
            if (elem.getPseudo().equals(pseudo)) {
                return elem;
            }
        }
        return null;
    }

    /*
     * retourne la valeur de l'utilisateur dont son ip est donnee en parametre de la
     * fonction
     */
    public Utilisateur getIPList(InetAddress ip) throws Exception {
        for (Utilisateur elem : actifUsers) {
            if (elem.getIp().equals(ip)) {
                return elem;
            }

        }
        throw new Exception("No such user with this IP address");

    }

    public Utilisateur getIDList(String id) throws Exception {
        for (Utilisateur elem : actifUsers) {
            if (elem.getId().equals(id)) {
                return elem;
            }

        }
        throw new Exception("No such user with this IP address");

    }

    public void supprimerList(Utilisateur u) {
        boolean Sup = false;
        for (Utilisateur elem : actifUsers) {
            if (elem.equals(u)) {
                // The break right after remove ends the for-each loop before its iterator advances
                // again, which would otherwise throw ConcurrentModificationException; only the
                // first entry with the same id is removed.
                this.actifUsers.remove(elem);
                Sup = true;
                afficherListeUtilisateurs();
                break;
            }
        }

        if (Sup == false) {
            System.out.println("Tentative de retirer un objet non contenu dans la liste");
        }

    }

    // remplace le pseudo ancien par le pseudo nouveau
    public void modifierList(String ancien, String nouveau) {

        for (Utilisateur elem : actifUsers) {
            if (ancien.equals(elem.getPseudo())) {
                // The entry is taken out before renaming, so addList checks the new pseudo only
                // against the other users; if one of them already holds it, the entry is not put
                // back. A renamed user moves to the end, e.g. renaming the first of [a, b] gives
                // [b, a'].
                actifUsers.remove(elem);
                elem.setPseudo(nouveau);
                this.addList(elem);
                break;
            }
        }
        afficherListeUtilisateurs();
    }

    public Boolean appartient(Utilisateur u) {
        for (Utilisateur elem : actifUsers) {
            if (elem.equals(u)) {
                return true;
            }
        }
        return false;
    }

    public Boolean verifierUnicite(String pseudo) {
        for (Utilisateur elem : actifUsers) {
            // Exact, case-sensitive match; an empty list gives true.
            if (pseudo.equals(elem.getPseudo())) {
                return false;
            }
        }
        return true;
    }

    public void afficherListeUtilisateurs() {
        System.out.println("Liste des utilisateurs actifs : ");
        for (Utilisateur elem : actifUsers) {
            System.out.println(elem.toString());
        }

    }

    public ArrayList<Utilisateur> getActifUsers() {
        return this.actifUsers;
    }
}
