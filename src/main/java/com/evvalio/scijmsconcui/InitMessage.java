package com.evvalio.scijmsconcui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class InitMessage {
    private String availableStr;
    private String concentratorStr;
    private String sciVersionStr;

    /**
     * Does the handshake in the constructor: it sends "Init" and reads one '#'-separated line. For
     * example, "a#b#c" gives available "a", concentrator "b" and version "c".
     */
    public InitMessage(BufferedReader in, PrintWriter out) throws IOException {
        //send the init request
        out.println("Init");
        out.flush();

        //and read the response
        String routerInitState = in.readLine();

        //the remote end closed the connection without answering
        if (routerInitState == null) {
            throw new IOException("Invalid response received from remote SCI GUI");
        }

        //and parse it out
        String[] sections = routerInitState.split("#");

        //there should be three, but we will accept two as well
        if (sections.length < 2) {
            // A line without '#' gives one section and is rejected. "a#b#" gives two sections,
            // because split drops trailing empty strings, so the version is null.
            throw new IOException("Invalid response received from remote SCI GUI");
        }

        //and store them off
        availableStr = sections[0];
        concentratorStr = sections[1];
        sciVersionStr = (sections.length >= 3) ? sections[2] : null;
    }

    public String getAvailableStr() {
        return availableStr;
    }

    public String getConcentratorStr() {
        return concentratorStr;
    }

    public String getSciVersionStr() {
        return sciVersionStr;
    }
}
