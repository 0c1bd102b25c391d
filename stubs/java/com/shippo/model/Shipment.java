// Stand-in for the shipping client's Shipment: created on the shipping server, which answers with its rates.
package com.shippo.model;

import com.shippo.Shippo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Shipment {
    private String objectId;
    private List<Rate> rates;
    private Object messages;

    public static Shipment create(Map<String, Object> params) throws IOException {
        return Shippo.post("/shipments/", params, Shipment.class);
    }

    public String getObjectId() { return objectId; }

    public List<Rate> getRates() {
        return rates != null ? rates : new ArrayList<Rate>();
    }

    public String getMessages() {
        return Shippo.messagesText(messages);
    }
}
