package com.evvalio.sciconcentratorserver;

/**
 * Performance data reported by the SCIConcentratorServer.
 *
 */
public class SCIConcPerfData implements java.io.Serializable {

}
