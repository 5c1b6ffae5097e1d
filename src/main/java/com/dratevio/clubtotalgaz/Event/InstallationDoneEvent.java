package com.dratevio.clubtotalgaz.Event;

/**
 * Has no fields, so one posting cannot be told from another.
 */
public class InstallationDoneEvent {
    //Signals that the installation is done
}
