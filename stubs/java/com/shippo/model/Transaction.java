// Stand-in for the shipping client's Transaction: a label bought on the shipping server.
package com.shippo.model;

import com.shippo.Shippo;

import java.io.IOException;
import java.util.Map;

public class Transaction {
    private String objectId;
    private String status;
    private Object labelUrl, trackingNumber, trackingUrlProvider, rate, messages;

    public static Transaction create(Map<String, Object> params) throws IOException {
        return Shippo.post("/transactions/", params, Transaction.class);
    }

    public String getStatus() { return status; }
    public Object getLabelUrl() { return labelUrl; }
    public Object getTrackingNumber() { return trackingNumber; }
    public Object getTrackingUrlProvider() { return trackingUrlProvider; }
    public Object getRate() { return rate; }

    public String getInstanceURL() {
        return Shippo.API_BASE + "/transactions/" + objectId;
    }

    public String getMessages() {
        return Shippo.messagesText(messages);
    }
}
