package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Samsung phone's sound device, which no registry serves. It opens the named
 * clip like the phone does (an absent resource throws IOException) and reports each play and stop
 * on standard error instead of making a sound.
 */
public class AudioClip
{
    private final String name;

    public AudioClip( int type, String name ) throws IOException
    {
        InputStream in = AudioClip.class.getResourceAsStream( name );
        if ( in == null )
        {
            throw new IOException( "no clip " + name );
        }
        in.close();
        this.name = name;
    }

    public void play( int loop, int volume )
    {
        System.err.println( "AudioClip play " + name + " loop " + loop + " volume " + volume );
    }

    public void stop()
    {
        System.err.println( "AudioClip stop " + name );
    }
}
