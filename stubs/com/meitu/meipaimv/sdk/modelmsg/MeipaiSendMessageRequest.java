/*
 * Stand-in for the Meipai share SDK's send request
 * (com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest).
 */
package com.meitu.meipaimv.sdk.modelmsg;

public class MeipaiSendMessageRequest {

    private MeipaiMessage message;

    public void setMessage(MeipaiMessage message) {
        this.message = message;
    }

    public MeipaiMessage getMessage() {
        return message;
    }

    public void setTransaction(String transaction) {
    }

    public void setScene(int scene) {
    }
}
