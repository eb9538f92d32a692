import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the data files the game reads (formats in shared/RESOURCES.md, read off GameCanvas) into
 * the folder given as the argument: java tools/MakeData.java src/main/resources
 * Pictures are blank placeholders: filled shapes in a few colours.
 */
public class MakeData
{
    static String out;

    public static void main( String[] args ) throws IOException
    {
        out = args.length > 0 ? args[ 0 ] : "src/main/resources";
        write( "/logo", chunked( logo() ) );
        write( "/head", chunked( head() ) );
        writeFont();
        Sprites s = new Sprites();
        s.build();
        s.writeSheets();
        write( "/ch", s.table() );
        write( "/db", s.database() );
        writeProfiles();
        for ( int i = 0; i < 5; i++ )
        {
            write( "/" + i + ".mmf", new byte[]{ 'M', 'M', 'M', 'D', (byte) i } );
        }
    }

    // ---------------------------------------------------------------- colours and pictures

    /** One palette for every picture; index 0 is transparent. */
    static final int[] PALETTE = {
        0x000000, 0xFFFFFF, 0x000000, 0x20409C, 0x3A8CE0, 0xE0C020, 0xD03020, 0x30A040,
        0x805020, 0x909090, 0x505050, 0xF080C0, 0x40E0E0, 0xF0A040, 0x6030A0, 0xC0E070 };
    static final int CLEAR = 0, WHITE = 1, BLACK = 2, NAVY = 3, BLUE = 4, YELLOW = 5, RED = 6,
        GREEN = 7, BROWN = 8, GREY = 9, DARK = 10, PINK = 11, CYAN = 12, ORANGE = 13,
        PURPLE = 14, LIME = 15;

    static class Img
    {
        final int w, h;
        final byte[] px;

        Img( int w, int h )
        {
            this.w = w;
            this.h = h;
            px = new byte[ w * h ];
        }

        Img fill( int x, int y, int fw, int fh, int c )
        {
            for ( int j = Math.max( 0, y ); j < Math.min( h, y + fh ); j++ )
            {
                for ( int i = Math.max( 0, x ); i < Math.min( w, x + fw ); i++ )
                {
                    px[ j * w + i ] = (byte) c;
                }
            }
            return this;
        }

        /** A filled box with a one-pixel border of another colour. */
        Img box( int x, int y, int bw, int bh, int border, int inside )
        {
            fill( x, y, bw, bh, border );
            return fill( x + 1, y + 1, bw - 2, bh - 2, inside );
        }

        /** Writes text in the font below, scaled by s. */
        Img text( String t, int x, int y, int s, int c )
        {
            for ( char ch : t.toCharArray() )
            {
                int g = FONT_CHARS.indexOf( ch );
                if ( g < 0 )
                {
                    x += 4 * s;
                    continue;
                }
                String[] rows = FONT[ g ].split( " " );
                for ( int r = 0; r < rows.length; r++ )
                {
                    for ( int i = 0; i < rows[ r ].length(); i++ )
                    {
                        if ( rows[ r ].charAt( i ) == '#' )
                        {
                            fill( x + i * s, y + r * s, s, s, c );
                        }
                    }
                }
                x += ( rows[ 0 ].length() + 1 ) * s;
            }
            return this;
        }

        Img mirror()
        {
            Img m = new Img( w, h );
            for ( int j = 0; j < h; j++ )
            {
                for ( int i = 0; i < w; i++ )
                {
                    m.px[ j * w + i ] = px[ j * w + w - 1 - i ];
                }
            }
            return m;
        }
    }

    static Img logo()
    {
        Img i = new Img( 128, 110 ).fill( 0, 0, 128, 110, NAVY );
        i.fill( 24, 24, 80, 48, YELLOW ).fill( 28, 28, 72, 40, RED );
        return i.text( "TWO HEROES", 25, 82, 1, WHITE );
    }

    static Img head()
    {
        Img i = new Img( 128, 93 ).fill( 0, 0, 128, 93, BLUE );
        i.fill( 0, 70, 128, 23, GREEN ).box( 30, 38, 16, 32, BLACK, ORANGE ).box( 78, 46, 20, 24, BLACK, PINK );
        return i.text( "TWO HEROES", 6, 8, 2, YELLOW );
    }

    // ---------------------------------------------------------------- PNG

    static byte[] zlib( Img img )
    {
        byte[] raw = new byte[ ( img.w + 1 ) * img.h ];
        for ( int j = 0; j < img.h; j++ )
        {
            System.arraycopy( img.px, j * img.w, raw, j * ( img.w + 1 ) + 1, img.w );
        }
        Deflater d = new Deflater( 9 );
        d.setInput( raw );
        d.finish();
        byte[] buf = new byte[ raw.length + 64 ];
        int n = d.deflate( buf );
        byte[] z = new byte[ n ];
        System.arraycopy( buf, 0, z, 0, n );
        return z;
    }

    /** The four chunks IHDR, PLTE, tRNS, IDAT: type and data of each. */
    static byte[][] chunks( Img img ) throws IOException
    {
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream( ihdr );
        o.writeInt( img.w );
        o.writeInt( img.h );
        o.write( new byte[]{ 8, 3, 0, 0, 0 } );
        byte[] plte = new byte[ PALETTE.length * 3 ];
        for ( int i = 0; i < PALETTE.length; i++ )
        {
            plte[ 3 * i ] = (byte) ( PALETTE[ i ] >> 16 );
            plte[ 3 * i + 1 ] = (byte) ( PALETTE[ i ] >> 8 );
            plte[ 3 * i + 2 ] = (byte) PALETTE[ i ];
        }
        return new byte[][]{ "IHDR".getBytes(), ihdr.toByteArray(), "PLTE".getBytes(), plte,
            "tRNS".getBytes(), new byte[]{ 0 }, "IDAT".getBytes(), zlib( img ) };
    }

    static int crc( byte[] type, byte[] data )
    {
        CRC32 c = new CRC32();
        c.update( type );
        c.update( data );
        return (int) c.getValue();
    }

    /** The game's picture format: per chunk a short length, the data and the CRC. */
    static byte[] chunked( Img img ) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream( b );
        byte[][] c = chunks( img );
        for ( int i = 0; i < c.length; i += 2 )
        {
            o.writeShort( c[ i + 1 ].length );
            o.write( c[ i + 1 ] );
            o.writeInt( crc( c[ i ], c[ i + 1 ] ) );
        }
        return b.toByteArray();
    }

    /** An ordinary PNG file. */
    static byte[] png( Img img ) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream( b );
        o.write( new byte[]{ (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 } );
        byte[][] c = chunks( img );
        for ( int i = 0; i <= c.length; i += 2 )
        {
            byte[] type = i < c.length ? c[ i ] : "IEND".getBytes();
            byte[] data = i < c.length ? c[ i + 1 ] : new byte[ 0 ];
            o.writeInt( data.length );
            o.write( type );
            o.write( data );
            o.writeInt( crc( type, data ) );
        }
        return b.toByteArray();
    }

    static void write( String name, byte[] data ) throws IOException
    {
        try ( FileOutputStream f = new FileOutputStream( out + name ) )
        {
            f.write( data );
        }
    }

    // ---------------------------------------------------------------- font and texts

    /** Glyph codes: 0..9 the digits, then the letters, then the signs. */
    static final String FONT_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,!?'-:/()";
    static final String[] FONT = {
        ".###. #...# #..## #.#.# ##..# #...# .###.", "..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.",
        ".###. #...# ....# ...#. ..#.. .#... #####", "####. ....# ....# .###. ....# ....# ####.",
        "...#. ..##. .#.#. #..#. ##### ...#. ...#.", "##### #.... ####. ....# ....# #...# .###.",
        ".###. #.... #.... ####. #...# #...# .###.", "##### ....# ...#. ..#.. .#... .#... .#...",
        ".###. #...# #...# .###. #...# #...# .###.", ".###. #...# #...# .#### ....# ....# .###.",
        ".###. #...# #...# ##### #...# #...# #...#", "####. #...# #...# ####. #...# #...# ####.",
        ".###. #...# #.... #.... #.... #...# .###.", "####. #...# #...# #...# #...# #...# ####.",
        "##### #.... #.... ####. #.... #.... #####", "##### #.... #.... ####. #.... #.... #....",
        ".###. #...# #.... #.### #...# #...# .####", "#...# #...# #...# ##### #...# #...# #...#",
        "### .#. .#. .#. .#. .#. ###", "..### ...#. ...#. ...#. ...#. #..#. .##..",
        "#...# #..#. #.#.. ##... #.#.. #..#. #...#", "#.... #.... #.... #.... #.... #.... #####",
        "#...# ##.## #.#.# #.#.# #...# #...# #...#", "#...# #...# ##..# #.#.# #..## #...# #...#",
        ".###. #...# #...# #...# #...# #...# .###.", "####. #...# #...# ####. #.... #.... #....",
        ".###. #...# #...# #...# #.#.# #..#. .##.#", "####. #...# #...# ####. #.#.. #..#. #...#",
        ".#### #.... #.... .###. ....# ....# ####.", "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
        "#...# #...# #...# #...# #...# #...# .###.", "#...# #...# #...# #...# #...# .#.#. ..#..",
        "#...# #...# #...# #.#.# #.#.# #.#.# .#.#.", "#...# #...# .#.#. ..#.. .#.#. #...# #...#",
        "#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..", "##### ....# ...#. ..#.. .#... #.... #####",
        ". . . . . . #", ".. .. .. .. .. .# #.", "# # # # # . #",
        ".###. #...# ....# ...#. ..#.. ..... ..#..", "# # . . . . .", "... ... ... ### ... ... ...",
        ". . # . . # .", "....# ...#. ...#. ..#.. .#... .#... #....", ".# #. #. #. #. #. .#",
        "#. .# .# .# .# .# #." };

    /** Texts by id, as GameCanvas uses them. A space may wrap; '|' breaks the line. */
    static final String[] TEXTS = {
        "", "PLEASE WAIT", "CONTINUE", "NEW GAME", "OPTIONS", "HELP", "ABOUT", "EXIT",
        "TWO HEROES: A SMALL PHONE GAME FOR TWO FRIENDS WHO NEED EACH OTHER.|"
            + "THE PICTURES, SOUNDS AND LEVELS ARE PLAIN PLACEHOLDERS, MADE BY A SCRIPT.|"
            + "PRESS BACK TO RETURN TO THE MENU.",
        "OK", "QUIT THE GAME?", "LEVELS", "BACK", "SOUND", "OFF", "ON", "YES", "NO",
        "VIBRATION", "PRESS ANY KEY",
        "LEAD BOTH HEROES TO THE EXIT OF EACH LEVEL.|"
            + "4 AND 6 OR LEFT AND RIGHT WALK, 2 OR UP JUMPS, 1 AND 3 JUMP SIDEWAYS.|"
            + "THE BIG HERO CLIMBS WALLS, THE SMALL ONE USES LADDERS WITH FIRE (5).|"
            + "0 SWITCHES HERO. FIRE ALSO PULLS LEVERS AND MOVES LIFTS AND BLOCKS.|"
            + "THE LEFT SOFT KEY PAUSES, THE RIGHT ONE GOES BACK TO THE MENU.",
        "", "",
        "LEVEL 1: FIND THE EXIT TOGETHER.", "LEVEL 2: MIND THE WATER.",
        "LEVEL 3: THE SMALL HERO CAN STAND ON THE BIG ONE.", "LEVEL 4: LEVERS AND LIFTS.",
        "LEVEL 5: BEWARE OF THE GUARDS.", "LEVEL 6: SPRINGS AND BELTS.",
        "LEVEL 7: TAKE THE LIFT UP.", "LEVEL 8: THE LAST ROOM.",
        "OK", "MENU", "GAME OVER", "WELL DONE! ALL LEVELS DONE.", "LEVEL", "", "START" };

    static byte[] codes( String t )
    {
        byte[] b = new byte[ t.length() ];
        for ( int i = 0; i < b.length; i++ )
        {
            char c = t.charAt( i );
            b[ i ] = (byte) ( c == ' ' ? -1 : c == '|' ? -2 : FONT_CHARS.indexOf( c ) );
            if ( b[ i ] == -1 && c != ' ' )
            {
                throw new IllegalArgumentException( "no glyph for " + c );
            }
        }
        return b;
    }

    static void writeFont() throws IOException
    {
        int n = FONT.length, height = 9;
        byte[] gx = new byte[ n ], gy = new byte[ n ], gw = new byte[ n ];
        Img sheet = new Img( 128, 3 * height );
        int x = 0, y = 0;
        for ( int g = 0; g < n; g++ )
        {
            int w = FONT[ g ].indexOf( ' ' );
            if ( x + w > 128 )
            {
                x = 0;
                y += height;
            }
            sheet.text( FONT_CHARS.substring( g, g + 1 ), x, y + 1, 1, WHITE );
            gx[ g ] = (byte) x;
            gy[ g ] = (byte) y;
            gw[ g ] = (byte) w;
            x += w + 1;
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream( b );
        o.writeShort( TEXTS.length + 1 );
        for ( String t : TEXTS )
        {
            o.writeShort( text.size() );
            text.write( codes( t ) );
        }
        o.writeShort( text.size() );
        o.writeShort( text.size() );
        text.writeTo( o );
        byte[] image = png( sheet );
        o.writeShort( image.length );
        o.write( image );
        o.writeByte( n );
        o.write( gx );
        o.write( gy );
        o.write( gw );
        o.write( new byte[]{ (byte) height, 3, 0 } );
        write( "/f", b.toByteArray() );
    }

    // ---------------------------------------------------------------- surface profiles

    static void writeProfiles() throws IOException
    {
        write( "/pas", sized( new byte[ 16 ] ) );
        write( "/gena", sized( new byte[ 8 ] ) );
        write( "/stone", sized( new byte[ 8 ] ) );
    }

    static byte[] sized( byte[] data ) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream( b );
        o.writeInt( data.length );
        o.write( data );
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- sprites, frames, tables

    static class Sprites
    {
        final Img[] sheets = new Img[ 16 ];
        final List<int[]> sprites = new ArrayList<>();
        final List<List<int[]>> frames = new ArrayList<>();
        final List<byte[]> tables = new ArrayList<>();

        /** Adds a sprite cut from sheet at x, y and returns its number. */
        int sprite( int sheet, int x, int y, int w, int h )
        {
            sprites.add( new int[]{ sheet, x, y, w, h } );
            return sprites.size() - 1;
        }

        /** Sets frame k to the cells given as sprite, dx, dy triples. */
        void frame( int k, int... cells )
        {
            while ( frames.size() <= k )
            {
                frames.add( new ArrayList<>() );
            }
            frames.get( k ).clear();
            for ( int i = 0; i < cells.length; i += 3 )
            {
                frames.get( k ).add( new int[]{ cells[ i ], cells[ i + 1 ], cells[ i + 2 ] } );
            }
        }

        void table( int k, int... values )
        {
            while ( tables.size() <= k )
            {
                tables.add( new byte[ 0 ] );
            }
            byte[] b = new byte[ values.length ];
            for ( int i = 0; i < b.length; i++ )
            {
                b[ i ] = (byte) values[ i ];
            }
            tables.set( k, b );
        }

        void build()
        {
            // sheet 15: the menu arrows
            Img menu = sheets[ 15 ] = new Img( 128, 128 );
            for ( int c = 0; c < 4; c++ )
            {
                menu.fill( c, 3 - c, 1, 2 * c + 1, YELLOW );
                menu.fill( 8 + c, c, 1, 7 - 2 * c, YELLOW );
            }
            frame( 250, sprite( 15, 0, 0, 4, 7 ), 0, -2 );
            frame( 251, sprite( 15, 8, 0, 4, 7 ), -4, -2 );
            table( 91 );
        }

        void writeSheets() throws IOException
        {
            for ( int i = 0; i < 16; i += 2 )
            {
                Img a = sheets[ i ] != null ? sheets[ i ] : sheets[ i + 1 ] != null ? sheets[ i + 1 ].mirror() : null;
                if ( a != null )
                {
                    write( "/m" + i, chunked( a ) );
                    write( "/m" + ( i + 1 ), chunked( a.mirror() ) );
                }
            }
        }

        byte[] table() throws IOException
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream( b );
            o.writeShort( sprites.size() );
            for ( int field = 0; field < 5; field++ )
            {
                for ( int[] s : sprites )
                {
                    o.writeByte( s[ field ] );
                }
            }
            for ( int[] s : sprites )
            {
                o.writeShort( 0 );
            }
            o.writeShort( frames.size() + 1 );
            int cells = 0;
            for ( List<int[]> f : frames )
            {
                o.writeShort( cells );
                cells += f.size();
            }
            o.writeShort( cells );
            o.writeShort( cells );
            for ( int field = 0; field < 3; field++ )
            {
                for ( List<int[]> f : frames )
                {
                    for ( int[] c : f )
                    {
                        if ( field == 0 )
                        {
                            o.writeShort( c[ 0 ] );
                        }
                        else
                        {
                            o.writeByte( c[ field ] );
                        }
                    }
                }
            }
            return b.toByteArray();
        }

        byte[] database() throws IOException
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream( b );
            int size = 0;
            for ( byte[] t : tables )
            {
                size += t.length;
            }
            o.writeShort( tables.size() + 1 );
            o.writeShort( size );
            int at = 0;
            for ( byte[] t : tables )
            {
                o.writeShort( at );
                at += t.length;
            }
            o.writeShort( at );
            for ( byte[] t : tables )
            {
                o.write( t );
            }
            return b.toByteArray();
        }
    }
}
