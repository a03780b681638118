package server.Model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageHorodate implements Serializable {
    /*
     * source: source du message, utilisateur source
     * destinataire: l'utilisateur destinataire du message
     * Message : message a envoyer
     * Date : on saisit dans le constructeur
     */
    // type : 1 = message, 2 = fin de la session, 3 = initialisation de la session
    private Utilisateur destinataire, source;
    private Date dateHorodatage;
    private int type;
    private String Message;// message qui va etre envoye

    /**
     * Constructeur, la date est celle de la creation:
     * 
     * @param destinataire destinataire du message
     * @param source       source du message, utilisateur source
     * @param Message      Message a envoyer
     * @param type         entier selon le type de message
     */
    public MessageHorodate(Utilisateur destinataire, Utilisateur source, String Message, int type) {
        this.setDestinataire(destinataire);
        this.setSource(source);
        this.setMessage(Message);
        this.setDateHorodatage(new Date());
        this.type = type;

    }

    public void setDate(Date d) {
        this.setDateHorodatage(d);

    }

    @Override
    public String toString() {
        String Msg = "";
        Msg += "Destinataire::" + getDestinataire() + "\n";
        Msg += "Source::" + getSource() + "\n";
        Msg += "Type::" + this.type + "\n";
        Msg += "Date::" + this.dateToString() + "\n";
        Msg += "Message::" + this.getMessage() + "\n";
        return Msg;
    }

    public String dateToString() {
        DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return format.format(this.getDateHorodatage());
    }

    /**
     * Reconstruit un message a partir du format produit par toString; la date
     * n'est pas relue
     * 
     * @param s message au format texte
     * @return le message reconstruit
     */
    public static MessageHorodate stringToMessageHorodate(String s) {
        String[] mots = s.split("\n");

        Utilisateur destinataire = Utilisateur.stringToUtilisateur(mots[0].split("::")[1]);
        Utilisateur source = Utilisateur.stringToUtilisateur(mots[1].split("::")[1]);
        int type = Integer.parseInt(mots[2].split("::")[1]);
        String payload = "";
        for (int i = 4; i < mots.length; i++) {
            if (mots[i].startsWith("Message::")) {
                mots[i] = mots[i].substring("Message::".length());
            }
            payload += (i > 4 ? "\n" : "") + mots[i];
        }

        return new MessageHorodate(destinataire, source, payload, type);
    }

    /********************************************************
     * Getters and Setters
     ********************************************************/
    public Utilisateur getSource() {
        return source;
    }

    public void setSource(Utilisateur source) {
        this.source = source;
    }

    public Utilisateur getDestinataire() {
        return destinataire;
    }

    public void setDestinataire(Utilisateur destinataire) {
        this.destinataire = destinataire;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public int getType() {
        return type;
    }

    public void setType(int Type) {
        this.type = Type;
    }

    public Date getDateHorodatage() {
        return dateHorodatage;
    }

    public void setDateHorodatage(Date dateHorodatage) {
        this.dateHorodatage = dateHorodatage;
    }

}
