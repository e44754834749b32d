/*
 * Holds the empty USB connection manager class, which has no members.
 */
package com.solrevio.dicomservice;

public class USBConnectionManager {
}
