/*
 * Keeps the details of one payment in static fields, so any class can store and read them without
 * an instance. The fields are public, so they can be written directly as well as through the
 * setters; each write replaces the previous value, and nothing here clears them.
 */
package com.rb.teke_driver.communication;

public class Payment_Notification {

    /**
     * Kept as text; no number format is checked here.
     */
    public static String amount;

    public static String transId;

    public static String destination;

    public static String piclup;

    public static String paymentMode;

    public static String paymentType;

    public static String getAmount() {
        return amount;
    }

    public static void setAmount(String amount) {
        Payment_Notification.amount = amount;
    }

    public static String getTransId() {
        return transId;
    }

    public static void setTransId(String transId) {
        Payment_Notification.transId = transId;
    }

    public static String getDestination() {
        return destination;
    }

    public static void setDestination(String destination) {
        Payment_Notification.destination = destination;
    }

    public static String getPiclup() {
        return piclup;
    }

    public static void setPiclup(String piclup) {
        Payment_Notification.piclup = piclup;
    }

    public static String getPaymentMode() {
        return paymentMode;
    }

    public static void setPaymentMode(String paymentMode) {
        Payment_Notification.paymentMode = paymentMode;
    }

    public static String getPaymentType() {
        return paymentType;
    }

    public static void setPaymentType(String paymentType) {
        Payment_Notification.paymentType = paymentType;
    }
}
