/*
 * Callback that receives the body of each accepted SMS.
 */
package com.rb.teke_driver.communication;

public interface SmsListener {

    public void messageReceived(String messageText);

}
