package com.dalvato.service.request.core;

/**
 * Handles Authentication informations required for the RequestConnector
 */
public class Authentification {

    /** The authentification login */
    public String _login = null;

    /** The autnentification password */
    public String _password = null;

    /** The authentification mode */
    public int _mode = 0;

}
