/*
 * Lists the trip lifecycle states, each paired with the lowercase text that getStatus returns for
 * use in stored or exchanged data.
 */
package com.rb.teke_driver.controllers.status_constants;

public enum TRIP_STATUS {

    ASSIGNED("assigned"),
    REASSIGNED("reassigned"),
    DEASSIGNED("deassigned"),
    TRANSFERRING("transferring"),
    DRIVER_UNAVAILABLE("driver_unavailable"),

    ACCEPTED("accepted"),
    ENROUTE("enroute"),
    COMMENCE("commence"),
    COMMENCED("commenced"),

    ONGOING("ongoing"),
    PAUSED("paused"),
    WAITING("waiting"),

    ARRIVED("arrived"),
    NEW("new"),
    OLD("old"),

    CANCELLED("cancelled"),
    DECLINED("declined");

    final String status;

    TRIP_STATUS(String status) {
        this.status = status;
    }

    /**
     * Returns the stored text rather than name(), so DRIVER_UNAVAILABLE gives
     * "driver_unavailable".
     */
    public String getStatus() {
        return status;
    }
}
