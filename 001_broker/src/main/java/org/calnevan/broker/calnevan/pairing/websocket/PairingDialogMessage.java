package org.calnevan.broker.calnevan.pairing.websocket;

/**
 * A request of the pairing dialog: who sends it, for which connection or participant UID.
 */
public class PairingDialogMessage {

    private String source;
    private String connection;
    private String uid;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
