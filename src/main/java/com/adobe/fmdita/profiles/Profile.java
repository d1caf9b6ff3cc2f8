package com.adobe.fmdita.profiles;

/**
 * The publishing engine settings of a profile.
 */
public class Profile {

    /** Settings of DITA-OT. */
    public DitaOtContext ditaot;

    /** Settings of the Node.js PDF engine. */
    public NodeJsContext nodejs;
}
