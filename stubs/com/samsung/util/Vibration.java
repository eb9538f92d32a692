package com.samsung.util;

/**
 * Stand-in for the Samsung phone's vibration motor, which no registry serves: it reports each
 * request on standard error.
 */
public class Vibration
{
    public static void start( int duration, int strength )
    {
        System.err.println( "Vibration start " + duration + " strength " + strength );
    }
}
