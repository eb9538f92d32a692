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
        // Defaults to src/main/resources when no folder is given.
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
        writeLevels();
        // The sound files are 5-byte placeholders: MMMD and the clip number.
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
    /**
     * Index names into PALETTE. BLACK has the same colour as index 0 but stays opaque, since tRNS
     * makes only index 0 transparent.
     */
    static final int CLEAR = 0, WHITE = 1, BLACK = 2, NAVY = 3, BLUE = 4, YELLOW = 5, RED = 6,
        GREEN = 7, BROWN = 8, GREY = 9, DARK = 10, PINK = 11, CYAN = 12, ORANGE = 13,
        PURPLE = 14, LIME = 15;

    /**
     * A picture of palette indexes, one byte per pixel, row by row: pixel (i, j) is px[j * w + i].
     */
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
            // Clipped to the picture: parts outside it are dropped, and a zero or negative size
            // draws nothing.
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
            // Under 3 pixels across or down, no inside is left: a 2 by 2 box is all border.
            return fill( x + 1, y + 1, bw - 2, bh - 2, inside );
        }

        /** Writes text in the font below, scaled by s. */
        Img text( String t, int x, int y, int s, int c )
        {
            for ( char ch : t.toCharArray() )
            {
                // A character without a glyph, a space among them, leaves a gap of 4 pixels times
                // s.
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
                // The advance is the glyph's width plus one pixel, scaled: a 5-wide glyph at s = 2
                // moves x by 12.
                x += ( rows[ 0 ].length() + 1 ) * s;
            }
            return this;
        }

        /**
         * A left-right mirror image.
         */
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
        // Each row gets a leading 0 (PNG filter type None) before its indexes: a 128-wide picture
        // makes 129 bytes a row.
        byte[] raw = new byte[ ( img.w + 1 ) * img.h ];
        for ( int j = 0; j < img.h; j++ )
        {
            System.arraycopy( img.px, j * img.w, raw, j * ( img.w + 1 ) + 1, img.w );
        }
        Deflater d = new Deflater( 9 );
        d.setInput( raw );
        d.finish();
        // A single deflate call returns only what fits in buf, so the buffer is the raw size plus
        // 64 bytes.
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
        // Bit depth 8 and colour type 3 (palette), then standard compression, standard filtering
        // and no interlace.
        o.write( new byte[]{ 8, 3, 0, 0, 0 } );
        // 16 colours of 3 bytes each, red first: 48 bytes.
        byte[] plte = new byte[ PALETTE.length * 3 ];
        for ( int i = 0; i < PALETTE.length; i++ )
        {
            plte[ 3 * i ] = (byte) ( PALETTE[ i ] >> 16 );
            plte[ 3 * i + 1 ] = (byte) ( PALETTE[ i ] >> 8 );
            plte[ 3 * i + 2 ] = (byte) PALETTE[ i ];
        }
        // tRNS with a single 0 makes palette index 0 fully transparent; indexes without an entry
        // stay opaque.
        return new byte[][]{ "IHDR".getBytes(), ihdr.toByteArray(), "PLTE".getBytes(), plte,
            "tRNS".getBytes(), new byte[]{ 0 }, "IDAT".getBytes(), zlib( img ) };
    }

    /**
     * CRC-32 over type and data, as PNG requires; the cast keeps all 32 bits for writeInt.
     */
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
        // Types are not written, so only their fixed order tells the four chunks apart; each
        // length is a short.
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
        // The 8-byte PNG signature.
        o.write( new byte[]{ (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 } );
        byte[][] c = chunks( img );
        // One pass more than there are chunks writes the empty IEND.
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
    /**
     * One glyph per character of FONT_CHARS, in that order: rows are split by spaces and '#' is
     * set. A glyph is as wide as its first row: '.' is 1, 'I' is 3, most are 5.
     */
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
        "LEVEL 1: FIND THE EXIT TOGETHER.", "LEVEL 2: PULL THE LEVER, MIND THE WATER.",
        "LEVEL 3: THE SMALL HERO CAN STAND ON THE BIG ONE.", "LEVEL 4: A CRATE ON THE PLATE OPENS THE GATE.",
        "LEVEL 5: GUARDS, SPRINGS AND BELTS.", "LEVEL 6: RUN FROM THE CHASER.",
        "LEVEL 7: TAKE THE LIFT UP.", "LEVEL 8: THE LAST ROOM.",
        "OK", "MENU", "GAME OVER", "ALL LEVELS DONE!", "LEVEL", "", "START" };

    static byte[] codes( String t )
    {
        byte[] b = new byte[ t.length() ];
        for ( int i = 0; i < b.length; i++ )
        {
            char c = t.charAt( i );
            // A space gives -1 and '|' gives -2. A character missing from FONT_CHARS also gets -1
            // from indexOf, which the check below tells apart from a space.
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
        // Glyphs are packed in rows 9 pixels high on a 128 by 27 sheet, each drawn one pixel below
        // the top of its row.
        int n = FONT.length, height = 9;
        byte[] gx = new byte[ n ], gy = new byte[ n ], gw = new byte[ n ];
        Img sheet = new Img( 128, 3 * height );
        int x = 0, y = 0;
        for ( int g = 0; g < n; g++ )
        {
            int w = FONT[ g ].indexOf( ' ' );
            // A glyph that would pass x = 128 starts the next row.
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
        // Then the start offset of each text in the code block; text i runs up to the start of
        // text i + 1.
        o.writeShort( TEXTS.length + 1 );
        for ( String t : TEXTS )
        {
            o.writeShort( text.size() );
            text.write( codes( t ) );
        }
        // Both of these are text.size(), the end of the last text.
        o.writeShort( text.size() );
        o.writeShort( text.size() );
        text.writeTo( o );
        byte[] image = png( sheet );
        // The sheet goes in as a whole PNG file, length first, not in the chunked format.
        o.writeShort( image.length );
        o.write( image );
        // The glyph count, then all x, all y and all widths, each a single byte.
        o.writeByte( n );
        o.write( gx );
        o.write( gy );
        o.write( gw );
        o.write( new byte[]{ (byte) height, 3, 0 } );
        write( "/f", b.toByteArray() );
    }

    // ---------------------------------------------------------------- surface profiles

    /** Tile attributes as the code reads them; each has a row of 16 surface heights in /pas. */
    static final int SKY = 0, WATER = 1, LEDGE = 2, FLOOR = 6, LADDER_TOP = 7, SPRING = 16,
        BELT_LEFT = 21, BELT_RIGHT = 24, WALL = 37;

    static void writeProfiles() throws IOException
    {
        // One row of 16 per attribute, up to WALL, the highest: 38 rows, 608 bytes.
        byte[] pas = new byte[ ( WALL + 1 ) * 16 ];
        // the top of a ladder lies 8 pixels down, where a climb from below comes to rest
        java.util.Arrays.fill( pas, LADDER_TOP * 16, LADDER_TOP * 16 + 16, (byte) 8 );
        // a spring is a low pad: its coil (the block on it) stands 8 pixels high
        java.util.Arrays.fill( pas, SPRING * 16, SPRING * 16 + 16, (byte) 8 );
        write( "/pas", sized( pas ) );
        // the hero's head: flat, 24 pixels wide
        write( "/gena", sized( new byte[ 24 ] ) );
        write( "/stone", sized( stone() ) );
    }

    /** The see-saw's surface below its highest point, from its left end to its right end. */
    static byte[] stone()
    {
        // Falls linearly: d * 22 / 47 gives 0 at d = 0, 11 at d = 24 and 22 at d = 47.
        byte[] b = new byte[ 48 ];
        for ( int d = 0; d < 48; d++ )
        {
            b[ d ] = (byte) ( d * 22 / 47 );
        }
        return b;
    }

    static byte[] sized( byte[] data ) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream( b );
        // The length as an int, then the bytes.
        o.writeInt( data.length );
        o.write( data );
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- levels and tiles

    /** Map characters: tile number, attribute, picture slot in the tile sheet. */
    static final String TILE_CHARS = ".#=~-^<>HIhWTwt_";
    /**
     * Entry i belongs to the i-th character of TILE_CHARS. Slot s lies at (16 * (s % 8), 16 * (s /
     * 8)) on the 128-wide sheet: slot 12 is at (64, 16).
     */
    static final int[][] TILES = {
        { 0, SKY, 0 }, { 1, WALL, 1 }, { 2, FLOOR, 2 }, { 3, WATER, 3 }, { 4, LEDGE, 4 },
        { 5, SPRING, 5 }, { 6, BELT_LEFT, 6 }, { 7, BELT_RIGHT, 7 }, { 88, LADDER_TOP, 0 },
        { 87, SKY, 0 }, { 97, SKY, 0 }, { 106, SKY, 8 }, { 112, FLOOR, 9 }, { 114, SKY, 10 },
        { 113, FLOOR, 11 }, { 8, LADDER_TOP, 12 } };
    /** Entity characters and their types; an entity stands on the bottom of its cell. */
    static final String ENTITY_CHARS = "PQgsfxabc[]i*+LjkEZoy%@uv/|n!?BRKMCOUVzqrpmdelGJSXANDFY$&58230(:467{}";
    /**
     * ENTITY_TYPES[i] is the type of the i-th character of ENTITY_CHARS, so both must keep the
     * same length.
     */
    static final int[] ENTITY_TYPES = { 80, 81, 84, 85, 97, 98, 5, 6, 7, 9, 10, 11, 12, 13, 33, 40, 41, 79, 42, 87, 51, 36,
        78, 25, 29, 15, 14, 31, 1, 3, 96, 47, 34, 89, 94, 60, 88, 55, 43, 83, 30,
        58, 59, 56, 57, 62, 63, 64, 91, 92, 82, 93, 99, 100, 103, 101, 102, 95, 86, 52, 39, 20, 21, 22, 61, 53, 26, 69, 71 };
    /** Entity characters that stand on a spring tile: the blocks a bounce presses. */
    static final String ON_SPRING = "!?";
    /**
     * How far above the bottom of its cell a type sits: the partner's target and the levers hang
     * within reach, the moving platform is level with the floors of its row.
     */
    static int lift( int type )
    {
        // A type 25 in map row 6, for example, stands at y = 6 * 16 + 16 - 10 = 102.
        return type == 78 || type == 15 || type == 34 || type == 94 ? 8 : type == 25 ? 10 : type == 89 ? 6 : type == 88 ? 4 : 0;
    }

    /** Tile number of a map character in mode 0; mode 1 climbs on 64/65 instead of 106 .. 119. */
    static int tile( char c, int mode )
    {
        // A character not in TILE_CHARS makes indexOf give -1, and the lookup throws.
        int t = TILES[ TILE_CHARS.indexOf( c ) ][ 0 ];
        // Mode 1 turns 106 and 112 into 64, and 113 and 114 into 65.
        return mode == 1 && t >= 106 ? ( t == 106 || t == 112 ? 64 : 65 ) : t;
    }

    static Img tileSheet( int sky, int ground )
    {
        Img t = new Img( 128, 32 );
        t.fill( 0, 0, 128, 32, sky );
        t.fill( 16, 0, 16, 16, ground ).fill( 16, 0, 16, 3, GREEN );
        t.fill( 32, 0, 16, 5, BROWN ).fill( 32, 0, 16, 1, ORANGE );
        t.fill( 48, 0, 16, 16, NAVY ).fill( 48, 0, 16, 2, BLUE );
        t.fill( 64, 0, 16, 4, YELLOW );
        t.fill( 80, 13, 16, 3, RED );
        for ( int i = 0; i < 2; i++ )
        {
            t.fill( 96 + 16 * i, 0, 16, 8, GREY );
            for ( int a = 0; a < 3; a++ )
            {
                t.fill( 96 + 16 * i + ( i == 0 ? 2 : 9 ) + a, 3 - a, 1, 2 * a + 1, BLACK );
                t.fill( 96 + 16 * i + ( i == 0 ? 9 : 2 ) + a, 1 + a, 1, 5 - 2 * a, BLACK );
            }
        }
        // climbable walls (the hero passes in front of them): the green side faces the climber
        for ( int i = 0; i < 4; i++ )
        {
            t.fill( 16 * i, 16, 16, 16, DARK ).fill( i < 2 ? 16 * i : 16 * i + 13, 16, 3, 16, GREEN );
            if ( i % 2 == 1 )
            {
                t.fill( 16 * i, 16, 16, 3, GREEN );
            }
        }
        // the low floor of a ladder's top row
        t.fill( 64, 24, 16, 5, BROWN ).fill( 64, 24, 16, 1, ORANGE );
        return t;
    }

    static void writeLevels() throws IOException
    {
        write( "/t0", chunked( tileSheet( BLUE, BROWN ) ) );
        write( "/t1", chunked( tileSheet( PURPLE, DARK ) ) );
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        for ( int mode = 0; mode < 2; mode++ )
        {
            // Tile numbers index these 120-entry arrays, and 114, the highest, fits. Tiles not in
            // TILES keep slot (0, 0) and SKY.
            byte[] x = new byte[ 120 ], y = new byte[ 120 ], attr = new byte[ 120 ];
            for ( int[] t : TILES )
            {
                int n = mode == 1 && t[ 0 ] >= 106 ? ( t[ 0 ] == 106 || t[ 0 ] == 112 ? 64 : 65 ) : t[ 0 ];
                x[ n ] = (byte) ( 16 * ( t[ 2 ] % 8 ) );
                y[ n ] = (byte) ( 16 * ( t[ 2 ] / 8 ) );
                // mode 1 climbs on one tile, which is also the floor on top of the wall
                attr[ n ] = (byte) ( n == 64 || n == 65 ? FLOOR : t[ 1 ] );
            }
            // Per mode: the count 120 as one byte, then all x, all y and all attributes.
            w.write( 120 );
            w.write( x );
            w.write( y );
            w.write( attr );
        }
        write( "/w", w.toByteArray() );
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        for ( int i = 0; i < LEVELS.length; i++ )
        {
            // Levels 1 to 4 and 7 use mode 0; levels 5, 6 and 8 use mode 1. Each level is preceded
            // by its length as a short.
            byte[] l = level( i < 4 || i == 6 ? 0 : 1, LEVELS[ i ] );
            new DataOutputStream( bin ).writeShort( l.length );
            bin.write( l );
        }
        write( "/bin", bin.toByteArray() );
    }

    /** One level of /bin from its map; entities of one level share group 1. */
    static byte[] level( int mode, String[] map ) throws IOException
    {
        // Every row must be as long as the first; a shorter one throws in charAt.
        int width = map[ 0 ].length(), height = map.length;
        List<int[]> things = new ArrayList<>();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream( b );
        o.writeByte( mode );
        o.writeShort( width );
        o.writeShort( height );
        for ( int r = 0; r < height; r++ )
        {
            for ( int c = 0; c < width; c++ )
            {
                char ch = map[ r ].charAt( c );
                int e = ENTITY_CHARS.indexOf( ch );
                if ( e >= 0 )
                {
                    // x is 2 per map column plus 1 (column 10 gives 21) and must fit a byte, so
                    // columns go up to 127. y is the bottom of the cell less lift: row 6 with lift
                    // 0 gives 112.
                    things.add( new int[]{ ENTITY_TYPES[ e ], c * 2 + 1, r * 16 + 16 - lift( ENTITY_TYPES[ e ] ) } );
                    // The cell under an entity becomes sky, or a spring for ON_SPRING.
                    ch = ON_SPRING.indexOf( ch ) >= 0 ? '^' : '.';
                }
                o.writeByte( tile( ch, mode ) );
            }
        }
        // actors first (80, 81, then by type), then the others by type
        things.sort( ( p, q ) -> rank( p[ 0 ] ) - rank( q[ 0 ] ) );
        int actors = 0;
        // The count is one byte, so there are at most 255 entities. Then each field for all
        // entities in turn: types, x, y (as shorts), groups.
        o.writeByte( things.size() );
        for ( int[] t : things )
        {
            o.writeByte( t[ 0 ] );
            actors += t[ 0 ] >= 80 ? 1 : 0;
        }
        for ( int[] t : things )
        {
            o.writeByte( t[ 1 ] );
        }
        for ( int[] t : things )
        {
            o.writeShort( t[ 2 ] );
        }
        for ( int[] t : things )
        {
            o.writeByte( 1 );
        }
        // Types 80 and up are the actors, all sorted to the front.
        o.writeByte( actors );
        o.writeShort( 1 );
        o.writeShort( 1 );
        o.writeShort( 0 );
        o.writeShort( 0 );
        o.writeShort( 0 );
        return b.toByteArray();
    }

    static int rank( int type )
    {
        // 80 ranks 0 and 81 ranks 1, ahead of every other type, which ranks from 100 up: 12 ranks
        // 112. List.sort is stable, so equal types keep map order, row by row.
        return type >= 80 ? type - 80 : 100 + type;
    }

    /**
     * The levels. Where a level holds types 98 .. 100, it also holds one of 86 .. 97, and where
     * it holds 33 or 59, one of 34 .. 58: the loops that skip those ranges in initLevel,
     * moveHorizontally and moveVertically never end on an empty one.
     */
    static final String[][] LEVELS = {
        { ".......................d..e.......",
          ".......................(..:.......",
          ".......................@lGJ....2..",
          ".......................p..........",
          "..........*..5....................",
          ".........====.....................",
          ".PQ.......*....#..E..@....m...K3.*",
          "##################################" },
        { "........................................",
          "........................................",
          "........................................",
          "........................................",
          "............................+...........",
          ".*.[.8F..].$&..PQ/.|........R..........E",
          "###################--------.........####",
          "###################~~~~~~~~~~~~~~~~~####",
          "###################~~~~~~~~~~#~~~~f~####",
          "########################################" },
        { ".........4.....0........",
          ".............O.V........",
          "......................E.",
          "................T#######",
          ".*..............W#######",
          "==..............W#######",
          "......PQ.C...C]UW#######",
          "#....###################",
          "#..z.###################",
          "########################" },
        { "......................................",
          "......................................",
          "......................E...............",
          "___________H_____T______..............",
          "...........I.....W....................",
          "...........I.....W....................",
          "rPQ........h.....W.......o..n.y.L..+..",
          "######################################" },
        { "............................",
          "............................",
          "............................",
          ".........a..........c.......",
          "........====.M.....====.....",
          ".........................E..",
          ".PQK.!.......[.g..s.]..b..?.",
          "#######<<<<<########>>>>####" },
        { ".......................................",
          ".......................................",
          ".......................................",
          ".......................................",
          "...................i...................",
          "..................===..................",
          ".*.KN....L....PQ...Y...[..D.x...]..o.E.",
          "#######################################" },
        { ".................................................",
          "........................................6........",
          ".................................................",
          "........................................3.....*..",
          "............................................====.",
          ".................................................",
          ".*.[..XA.]....PQ.......B..y..E.j...n.{..7..}....L",
          "#################################################" },
        { "..................................................",
          "..................................................",
          "..................................................",
          "........................@.........................",
          ".......................====.......................",
          "..........................k................]......",
          ".*S........PQ.%...@.+.........K.....v.[qu....E....",
          "##################################################" } };

    // ---------------------------------------------------------------- sprites, frames, tables

    static class Sprites
    {
        /**
         * Sheets are 128 by 128. shelf holds, per sheet, the next x, the current shelf's y and the
         * height of its tallest box.
         */
        final Img[] sheets = new Img[ 16 ];
        final int[][] shelf = new int[ 16 ][ 3 ];
        /**
         * Each sprite is sheet, x, y, w, h; a frame is a list of sprite, dx, dy cells.
         */
        final List<int[]> sprites = new ArrayList<>();
        final List<List<int[]>> frames = new ArrayList<>();
        final List<byte[]> tables = new ArrayList<>();
        /** Frame numbers the code draws directly, kept out of the free list. */
        final String fixed = ",6,32,77,78,155,178,185,206,207,208,209,210,211,212,213,214,215,216,217,245,246,247,248,249,250,251,";
        /**
         * Tables 0 and 1 are set in build (type frames, particles), so actor tables start at 2.
         */
        int nextFrame = 1, nextTable = 2;

        /** Adds a sprite cut from sheet at x, y and returns its number. */
        int sprite( int sheet, int x, int y, int w, int h )
        {
            sprites.add( new int[]{ sheet, x, y, w, h } );
            return sprites.size() - 1;
        }

        /** Places a w x h box on the sheet (shelf by shelf), draws it and returns its sprite. */
        int box( int sheet, int w, int h, int border, int inside, boolean eye )
        {
            if ( sheets[ sheet ] == null )
            {
                sheets[ sheet ] = new Img( 128, 128 );
            }
            int[] at = shelf[ sheet ];
            // A box wider than the room left starts a new shelf, one pixel below the tallest box
            // of this one.
            if ( at[ 0 ] + w > 128 )
            {
                at[ 0 ] = 0;
                at[ 1 ] += at[ 2 ] + 1;
                at[ 2 ] = 0;
            }
            int x = at[ 0 ], y = at[ 1 ];
            if ( y + h > sheets[ sheet ].h )
            {
                throw new IllegalStateException( "sheet " + sheet + " is full" );
            }
            sheets[ sheet ].box( x, y, w, h, border, inside );
            if ( eye )
            {
                // The eye: a 2 by 2 white patch with a black pupil near the top right.
                sheets[ sheet ].fill( x + w - 5, y + 3, 2, 2, WHITE ).fill( x + w - 4, y + 4, 1, 1, BLACK );
            }
            // Boxes on a shelf are one pixel apart.
            at[ 0 ] += w + 1;
            at[ 2 ] = Math.max( at[ 2 ], h );
            return sprite( sheet, x, y, w, h );
        }

        /** Sets frame k to the cells given as sprite, dx, dy triples. */
        void frame( int k, int... cells )
        {
            // Frames not yet set stay empty.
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

        /** A new frame of one sprite standing on the point (centred, feet at y). */
        int stand( int sprite )
        {
            // Fixed numbers are skipped, so the frames of successive stand calls need not be
            // consecutive; pair and room see to that where it matters.
            while ( fixed.contains( "," + nextFrame + "," ) )
            {
                nextFrame++;
            }
            int[] s = sprites.get( sprite );
            // The point is the sprite's bottom centre: a 12 by 16 sprite gets dx -6 and dy -16.
            frame( nextFrame, sprite, -s[ 3 ] / 2, -s[ 4 ] );
            return nextFrame++;
        }

        /** Moves the next free frame past the fixed ones until n frames in a row are free. */
        void room( int n )
        {
            for ( int k = 0; k < n; k++ )
            {
                // A fixed frame inside the run restarts the search just past it: from 205, room(3)
                // passes 206 .. 217 and stops at 218.
                if ( fixed.contains( "," + ( nextFrame + k ) + "," ) )
                {
                    nextFrame += k + 1;
                    k = -1;
                }
            }
        }

        /** Two frames that follow each other, for a type drawn as its frame plus 0 or 1. */
        int pair( int a, int b )
        {
            room( 2 );
            int first = stand( a );
            stand( b );
            return first;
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
                // Each value is kept in one byte: 0x8f is stored as -113, the same 8 bits.
                b[ i ] = (byte) values[ i ];
            }
            tables.set( k, b );
        }

        /**
         * Gives actor type 80 + k its per-state frame lists (table 88); a list's length is how
         * many frames the state lasts. States past the given ones show the first list.
         */
        void actor( int k, int states, int[]... lists )
        {
            // Tables 88 .. 91 are set in build. A run starting below 88 that would reach them
            // starts at 92 instead: 85 with 6 states moves to 92.
            if ( nextTable < 88 && nextTable + states > 88 )
            {
                nextTable = 92;
            }
            actorBase[ k ] = nextTable;
            for ( int st = 0; st < states; st++ )
            {
                // Lists past states are not used; a missing or null list repeats the first.
                table( nextTable++, st < lists.length && lists[ st ] != null ? lists[ st ] : lists[ 0 ] );
            }
        }

        final int[] actorBase = new int[ 25 ];
        final int[] typeFrame = new int[ 105 ];
        final int[] particleFrame = new int[ 8 ];

        static int[] times( int frame, int n )
        {
            // A state of n frames, all showing one frame: times(p, 4) is {p, p, p, p}.
            int[] a = new int[ n ];
            java.util.Arrays.fill( a, frame );
            return a;
        }

        void build()
        {
            // sheet 15: the menu arrows, the HUD and the ladder overlays
            Img menu = sheets[ 15 ] = new Img( 128, 128 );
            // Two yellow triangles, 4 by 7, one pointing each way, for frames 250 and 251.
            for ( int c = 0; c < 4; c++ )
            {
                menu.fill( c, 3 - c, 1, 2 * c + 1, YELLOW );
                menu.fill( 8 + c, c, 1, 7 - 2 * c, YELLOW );
            }
            frame( 250, sprite( 15, 0, 0, 4, 7 ), 0, -2 );
            frame( 251, sprite( 15, 8, 0, 4, 7 ), -4, -2 );
            // Boxes on sheet 15 start below the 7-pixel-high arrows.
            shelf[ 15 ][ 1 ] = 8;
            int bar = box( 15, 64, 18, DARK, DARK, false );
            // The 64-wide bar twice, side by side: 128 pixels across.
            frame( 245, bar, 0, 0, bar, 64, 0 );
            frame( 246, box( 15, 10, 12, BLACK, ORANGE, true ), 4, 3 );
            frame( 247, box( 15, 10, 14, BLACK, PINK, true ), 4, 2 );
            frame( 248, box( 15, 10, 8, BLACK, RED, false ), 0, 0 );
            int bubble = box( 15, 12, 10, BLACK, WHITE, false );
            menu.text( "!", sprites.get( bubble )[ 1 ] + 5, sprites.get( bubble )[ 2 ] + 1, 1, BLACK );
            frame( 249, bubble, -6, -10 );
            // ladder overlay (77) and ladder with the partner climbing it (78)
            int rung = box( 15, 12, 16, BROWN, CLEAR, false );
            for ( int r = 3; r < 16; r += 4 )
            {
                menu.fill( sprites.get( rung )[ 1 ], sprites.get( rung )[ 2 ] + r, 12, 1, BROWN );
            }
            int climber = box( 15, 10, 12, BLACK, ORANGE, false );
            frame( 77, rung, 2, 0 );
            frame( 78, rung, 2, 0, climber, 3, 2 );

            // sheet 0: the two heroes; the partner (type 80) is small and orange, the hero (81)
            // tall and pink; a white eye shows where each one looks
            int p = stand( box( 0, 12, 16, BLACK, ORANGE, true ) );
            int pStep = stand( box( 0, 12, 15, BLACK, ORANGE, true ) );
            int pHit = stand( box( 0, 12, 16, RED, WHITE, true ) );
            int pJump = stand( box( 0, 12, 17, BLACK, YELLOW, true ) );
            // Frame 6 is fixed; it gets the cell of the partner's jump frame, offsets and all.
            frame( 6, frames.get( pJump ).get( 0 ) );
            int pPull = stand( box( 0, 14, 14, BLACK, ORANGE, true ) );
            int h = stand( box( 0, 14, 32, BLACK, PINK, true ) );
            int hStep = stand( box( 0, 14, 31, BLACK, PINK, true ) );
            int hHit = stand( box( 0, 14, 32, RED, WHITE, true ) );
            int hJump = stand( box( 0, 14, 30, BLACK, PURPLE, true ) );
            int hSwim = stand( box( 0, 28, 12, BLACK, PINK, true ) );
            // The offsets that stand would give a 28 by 12 sprite.
            frame( 32, box( 0, 28, 12, RED, WHITE, true ), -14, -12 );
            int hClimb = stand( box( 0, 16, 32, BLACK, PURPLE, true ) );
            int hPush = stand( box( 0, 18, 30, BLACK, PINK, true ) );
            // new int[]{ 0 } shows frame 0, which is never set, so the partner is drawn as nothing
            // in that state.
            actor( 0, 14, times( p, 4 ), new int[]{ p, p, pStep, pStep }, new int[]{ pJump }, times( pHit, 4 ),
                times( pPull, 4 ), null, null, null, null, new int[]{ 0 }, times( pPull, 8 ), times( pPull, 8 ), null,
                times( pPull, 12 ) );
            actor( 1, 14, times( h, 4 ), new int[]{ h, h, hStep, hStep }, new int[]{ hJump }, times( hHit, 4 ),
                times( hPush, 4 ), times( h, 6 ), null, new int[]{ hStep, hStep, h, h }, times( hSwim, 4 ),
                times( hClimb, 4 ), null, null, times( hPush, 4 ), times( hPush, 12 ) );

            // sheet 2: enemies, red and purple
            int runner = stand( box( 2, 18, 10, BLACK, RED, true ) );
            int guard = stand( box( 2, 14, 22, BLACK, RED, true ) );
            int guardShot = stand( box( 2, 14, 22, BLACK, ORANGE, true ) );
            int chaser = stand( box( 2, 16, 20, BLACK, PURPLE, true ) );
            int chaserStep = stand( box( 2, 16, 19, BLACK, PURPLE, true ) );
            actor( 4, 6, times( guard, 4 ), times( guardShot, 4 ) );
            actor( 5, 6, times( guard, 4 ), times( guardShot, 4 ) );
            actor( 17, 6, times( runner, 4 ) );
            actor( 18, 6, times( chaser, 4 ), new int[]{ chaser, chaser, chaserStep, chaserStep } );
            // the barrel (96) that hurts whoever runs into it and flies off
            int barrel = stand( box( 2, 14, 14, BLACK, GREY, false ) );
            actor( 16, 3, new int[]{ barrel }, new int[]{ stand( box( 2, 14, 14, RED, GREY, false ) ) } );
            int crate = stand( box( 2, 24, 21, BLACK, BROWN, false ) );
            actor( 7, 6, times( crate, 4 ) );
            particleFrame[ 2 ] = stand( box( 2, 4, 4, BLACK, YELLOW, false ) );

            // sheet 2 too: things to pick up and the exit
            typeFrame[ 12 ] = stand( box( 2, 8, 8, BLACK, YELLOW, false ) );
            typeFrame[ 13 ] = stand( box( 2, 8, 8, BLACK, RED, false ) );
            typeFrame[ 11 ] = stand( box( 2, 10, 10, BLACK, CYAN, false ) );
            typeFrame[ 40 ] = stand( box( 2, 10, 10, BLACK, LIME, false ) );
            typeFrame[ 41 ] = stand( box( 2, 14, 18, BLACK, GREY, false ) );
            int[] pick = new int[ 16 ];
            // Only the green pickup (5) feeds table 91. Entry v shows its shrink step v % 5, so
            // the 16 entries cycle through the 5 frames.
            for ( int t = 5; t <= 7; t++ )
            {
                int c = t == 5 ? GREEN : t == 6 ? BLUE : ORANGE;
                typeFrame[ t ] = stand( box( 2, 10, 10, BLACK, c, false ) );
                for ( int a = 0; a < 5; a++ )
                {
                    int f = stand( box( 2, 10 - 2 * a, 10 - 2 * a, WHITE, c, false ) );
                    if ( t == 5 )
                    {
                        for ( int v = a; v < 16; v += 5 )
                        {
                            pick[ v ] = f;
                        }
                    }
                }
            }
            table( 91, pick );
            int exit = box( 2, 20, 28, BLACK, GREEN, false );
            sheets[ 2 ].fill( sprites.get( exit )[ 1 ] + 4, sprites.get( exit )[ 2 ] + 4, 12, 24, BLACK );
            typeFrame[ 79 ] = stand( exit );
            // the spawn pad (36, and 37 once both heroes stood on it), the partner's targets (78),
            // spikes (25) that blink, and fans (29 blows left, 30 right) with two frames each
            typeFrame[ 36 ] = stand( box( 2, 20, 4, BLACK, GREY, false ) );
            typeFrame[ 37 ] = stand( box( 2, 20, 4, BLACK, LIME, false ) );
            typeFrame[ 78 ] = stand( box( 2, 12, 6, BLACK, CYAN, false ) );
            int spike = box( 2, 16, 6, CLEAR, CLEAR, false );
            for ( int c = 0; c < 16; c++ )
            {
                // Each column's top is |c % 4 * 2 - 3| down: 3, 1, 1, 3, repeating, a row of
                // points.
                sheets[ 2 ].fill( sprites.get( spike )[ 1 ] + c, sprites.get( spike )[ 2 ] + Math.abs( c % 4 * 2 - 3 ), 1, 6, GREY );
            }
            typeFrame[ 25 ] = stand( spike );
            for ( int t = 29; t <= 30; t++ )
            {
                typeFrame[ t ] = pair( box( 2, 12, 20, BLACK, t == 29 ? CYAN : ORANGE, false ),
                    box( 2, 12, 20, BLACK, WHITE, false ) );
            }
            // spring blocks (1 and 3) and how a bounce presses them (2 and 4)
            for ( int t = 1; t <= 4; t++ )
            {
                typeFrame[ t ] = stand( box( 2, 12, t % 2 == 1 ? 11 : 6, BLACK, t <= 2 ? YELLOW : CYAN, false ) );
            }
            // the lever (15, pulled 16) and the spark (14) it stops, which runs along the ledges
            typeFrame[ 15 ] = stand( box( 2, 4, 12, BLACK, RED, false ) );
            typeFrame[ 16 ] = stand( box( 2, 12, 4, BLACK, RED, false ) );
            typeFrame[ 14 ] = pair( box( 2, 8, 6, WHITE, YELLOW, false ), box( 2, 8, 6, YELLOW, WHITE, false ) );
            // the raft (47) that drops into the water when jumped on
            typeFrame[ 47 ] = stand( box( 2, 32, 6, BLACK, BROWN, false ) );
            // the lever (34, pulled 35) that sends the platform (89) between its markers
            typeFrame[ 34 ] = stand( box( 2, 4, 12, BLACK, BLUE, false ) );
            typeFrame[ 35 ] = stand( box( 2, 12, 4, BLACK, BLUE, false ) );
            actor( 9, 1, new int[]{ stand( box( 2, 48, 10, BLACK, BLUE, false ) ) } );
            // the bird (83) that carries the partner from its marker 9 over to its marker 10
            int bird = stand( box( 4, 16, 8, BLACK, WHITE, true ) );
            int flap = stand( box( 4, 16, 4, BLACK, WHITE, true ) );
            actor( 3, 6, new int[]{ bird }, null, new int[]{ bird }, new int[]{ bird, flap }, new int[]{ bird, flap },
                new int[]{ bird, flap } );
            // the crank (94) the hero turns to raise and lower the lift (88) between the wheel
            // (60, or 61 for the second crank by the start) above the crank and the low marker
            // (10); the chain (55 .. 57, one frame for each step of the lift) hangs from the
            // wheel down to it
            actor( 14, 1, new int[]{ stand( box( 2, 8, 14, BLACK, GREY, false ) ) } );
            actor( 8, 1, new int[]{ stand( box( 0, 48, 10, BLACK, GREY, false ) ) } );
            typeFrame[ 60 ] = typeFrame[ 61 ] = stand( box( 2, 12, 12, BLACK, GREY, false ) );
            // frame(nextFrame++) does not skip fixed numbers as stand does, so room first makes
            // three in a row free.
            room( 3 );
            typeFrame[ 55 ] = nextFrame;
            int[] chains = new int[ 3 ];
            for ( int a = 0; a < 3; a++ )
            {
                int chain = chains[ a ] = box( 0, 4, 60, CLEAR, CLEAR, false );
                // Links every 6 pixels, shifted 2 further per frame, so the chain seems to move.
                for ( int y = a * 2; y < 60; y += 6 )
                {
                    sheets[ 0 ].fill( sprites.get( chain )[ 1 ], sprites.get( chain )[ 2 ] + y, 4, 3, GREY );
                }
                frame( nextFrame++, chain, -2, 0 );
            }
            // the chains drawn behind the heroes (20 .. 22): two at the sides of the lift (20),
            // the pan (21) and the weight (22) they hang over
            room( 3 );
            typeFrame[ 20 ] = typeFrame[ 21 ] = typeFrame[ 22 ] = nextFrame;
            for ( int chain : chains )
            {
                frame( nextFrame++, chain, -10, 0, chain, 6, 0 );
            }
            // the pressure plate (31), up and pressed
            typeFrame[ 31 ] = pair( box( 2, 16, 4, BLACK, ORANGE, false ), box( 2, 16, 2, BLACK, ORANGE, false ) );
            // sheet 4: the gate (33) rises by 48 into its lintel (frame 185) when it opens
            int gate = box( 4, 32, 48, BLACK, GREY, false );
            int lintel = box( 4, 36, 4, BLACK, DARK, false );
            typeFrame[ 33 ] = nextFrame;
            frame( nextFrame++, gate, -16, -48 );
            frame( 185, lintel, -18, -4 );

            // the see-saw: 42 is high on the left, 43 on the right (its surface is /stone)
            byte[] slope = stone();
            for ( int t = 42; t <= 43; t++ )
            {
                if ( shelf[ 4 ][ 0 ] + 48 > 128 )
                {
                    box( 4, 0, 0, CLEAR, CLEAR, false );
                }
                int saw = box( 4, 48, 33, CLEAR, CLEAR, false );
                int sx = sprites.get( saw )[ 1 ], sy = sprites.get( saw )[ 2 ];
                for ( int d = 0; d < 48; d++ )
                {
                    // Frame 42 follows the slope as it is and 43 follows it reversed, so each is
                    // high at the opposite end.
                    sheets[ 4 ].fill( sx + d, sy + slope[ t == 42 ? d : 47 - d ], 1, 3, BROWN );
                }
                sheets[ 4 ].fill( sx + 20, sy + 18, 8, 15, GREY );
                typeFrame[ t ] = nextFrame;
                frame( nextFrame++, saw, -24, -33 );
            }
            // the pulley: the pan (58, its tray frame 155) sinks while the partner sits in it and
            // lifts the weight (59) on the other side, which crushes on its way back down; the
            // chains over pan and weight (56, 57) and the beam's wheels (62 .. 64) move with the pan
            frame( 155, box( 0, 20, 4, BLACK, GREY, false ), -10, -4 );
            int rope = box( 0, 20, 32, CLEAR, CLEAR, false );
            sheets[ 0 ].fill( sprites.get( rope )[ 1 ], sprites.get( rope )[ 2 ], 1, 32, GREY )
                .fill( sprites.get( rope )[ 1 ] + 19, sprites.get( rope )[ 2 ], 1, 32, GREY );
            typeFrame[ 58 ] = stand( rope );
            typeFrame[ 59 ] = stand( box( 4, 24, 50, BLACK, DARK, false ) );
            // Six in a row: three chain frames, then the three beam frames set after them.
            room( 6 );
            typeFrame[ 56 ] = typeFrame[ 57 ] = nextFrame;
            for ( int a = 0; a < 3; a++ )
            {
                // The chain sprite of lift step a, drawn twice, the second 60 pixels lower: 120
                // pixels long.
                int chain = frames.get( typeFrame[ 55 ] + a ).get( 0 )[ 0 ];
                frame( nextFrame++, chain, -2, 0, chain, -2, 60 );
            }
            typeFrame[ 62 ] = nextFrame;
            int beam = box( 4, 64, 4, BLACK, GREY, false );
            for ( int a = 0; a < 3; a++ )
            {
                int wheel = box( 4, 10, 10, BLACK, GREY, false );
                // The black spoke moves 2 pixels per frame, so the wheel seems to turn.
                sheets[ 4 ].fill( sprites.get( wheel )[ 1 ] + 2 + 2 * a, sprites.get( wheel )[ 2 ] + 2, 2, 6, BLACK );
                frame( nextFrame++, beam, -24, -4, wheel, -5, -10 );
            }
            // two more wheels on the beam (63, 64) turn with it
            room( 3 );
            typeFrame[ 63 ] = typeFrame[ 64 ] = nextFrame;
            for ( int a = 0; a < 3; a++ )
            {
                // Cell 1 of each beam frame is its wheel, reused without the beam.
                frame( nextFrame++, frames.get( typeFrame[ 62 ] + a ).get( 1 )[ 0 ], -5, -10 );
            }
            // sheet 6, loaded in levels 1, 2 and 6 to 8: the shooter (91) and the thrower (92) rise
            // out of the floor; the shooter fires three shots (particle 1) and the thrower throws
            // its ball (82) at the frame counted down to 3; the ball rolls between the markers (9,
            // 10) and is not seen while held
            int shooter = stand( box( 6, 14, 24, BLACK, RED, true ) );
            int aim = stand( box( 6, 14, 24, BLACK, YELLOW, true ) );
            actor( 11, 5, new int[]{ shooter }, null, null, new int[]{ shooter, shooter, shooter, shooter, aim, aim, aim, aim } );
            int thrower = stand( box( 6, 14, 24, BLACK, PURPLE, true ) );
            int lift = stand( box( 6, 14, 28, BLACK, PURPLE, true ) );
            actor( 12, 5, new int[]{ thrower }, null, null, new int[]{ thrower, thrower, thrower, thrower, lift, lift, lift, lift } );
            room( 1 );
            int held = nextFrame;
            // A frame with no cells: the held ball is drawn as nothing.
            frame( nextFrame++ );
            int ball = stand( box( 6, 10, 10, BLACK, CYAN, false ) );
            actor( 2, 4, new int[]{ held }, new int[]{ ball }, new int[]{ ball },
                new int[]{ ball, ball, stand( box( 6, 10, 10, CYAN, BLACK, false ) ), ball } );
            particleFrame[ 1 ] = stand( box( 6, 4, 4, BLACK, RED, false ) );
            // the keeper (93) rises while no hero is within 50 pixels and holds its lever (34) pulled
            int keeper = stand( box( 6, 14, 24, BLACK, GREEN, true ) );
            actor( 13, 5, new int[]{ keeper }, null, null, new int[]{ stand( box( 6, 14, 24, BLACK, LIME, true ) ) } );
            // the dogs (99, 100) bark at a hero within 70 pixels and push him back within 40; the
            // cat (103) runs off past the dog's marker 10 when the partner comes near, and the dog
            // follows it there and lies down; the stone (101) a hero steps next to sends the bird
            // (102) after the dog, which runs off the map
            int dog = stand( box( 6, 18, 14, BLACK, BROWN, true ) );
            int[] walk = { dog, dog, stand( box( 6, 18, 13, BLACK, BROWN, true ) ), dog };
            int lie = stand( box( 6, 20, 8, BLACK, BROWN, true ) );
            int bark = stand( box( 6, 18, 16, BLACK, ORANGE, true ) );
            actor( 19, 6, new int[]{ dog }, walk, null, times( lie, 12 ), times( bark, 4 ), new int[]{ lie } );
            actor( 20, 6, new int[]{ dog }, walk, null, times( lie, 12 ), times( bark, 4 ), new int[]{ lie } );
            int cat = stand( box( 6, 10, 8, BLACK, GREY, true ) );
            actor( 23, 4, new int[]{ cat }, new int[]{ stand( box( 6, 12, 6, BLACK, GREY, true ) ) } );
            int stone = stand( box( 6, 16, 10, BLACK, GREY, false ) );
            actor( 21, 1, new int[]{ stone } );
            // a stone (95) that drops when a hero comes near, and the big block (86) to push
            actor( 15, 1, new int[]{ stone } );
            actor( 6, 6, times( stand( box( 6, 30, 27, BLACK, BROWN, false ) ), 4 ) );
            int flyer = stand( box( 6, 12, 8, BLACK, WHITE, true ) );
            actor( 22, 2, new int[]{ flyer }, new int[]{ flyer, flyer, stand( box( 6, 12, 4, BLACK, WHITE, true ) ) } );
            // the waterfall (52) falls from its place to its marker (39) and drowns whoever walks
            // into it until a lever (34) shuts it: frames 212, 213 for its top, 214, 215 below
            // and 216, 217 where it lands
            for ( int a = 0; a < 2; a++ )
            {
                int fall = box( 6, 10, 16, CLEAR, CLEAR, false );
                sheets[ 6 ].fill( sprites.get( fall )[ 1 ], sprites.get( fall )[ 2 ], 10, 16, BLUE )
                    .fill( sprites.get( fall )[ 1 ] + 2 + 4 * a, sprites.get( fall )[ 2 ], 2, 16, WHITE );
                frame( 212 + a, fall, 8, 0 );
                frame( 214 + a, fall, 8, 0 );
                int splash = box( 6, 16, 4, BLACK, a == 0 ? WHITE : BLUE, false );
                frame( 216 + a, splash, 5, -4 );
                // the tap (53) pours the same way into the tank, 206 .. 211
                frame( 206 + a, fall, -5, 0 );
                frame( 208 + a, fall, -5, 0 );
                frame( 210 + a, splash, -8, -4 );
            }
            int[] t0 = new int[ 105 ];
            System.arraycopy( typeFrame, 0, t0, 0, 105 );
            table( 0, t0 );
            table( 1, particleFrame );
            int[] base = new int[ 25 ];
            for ( int k = 0; k < 25; k++ )
            {
                // Actors given no lists take those of 17, the runner.
                base[ k ] = actorBase[ k ] != 0 ? actorBase[ k ] : actorBase[ 17 ];
            }
            table( 88, base );
            int[] overlay = new int[ 34 ];
            overlay[ 0 ] = overlay[ 1 ] = overlay[ 2 ] = overlay[ 11 ] = overlay[ 12 ] = 77;
            table( 89, overlay );
            table( 90, 0x8f, 0x8f, 0x87, 0x87, 0x87, 0x8f, 0x8f, 0x8f );
            table( nextTable );
            // Frame and table numbers are stored in single bytes, so both must stay under 256.
            if ( nextFrame > 255 || nextTable > 255 )
            {
                throw new IllegalStateException( "too many frames or tables" );
            }
        }

        void writeSheets() throws IOException
        {
            for ( int i = 0; i < 16; i += 2 )
            {
                // Sheets go in pairs, the odd one the mirror of the even one. A lone odd sheet
                // (15) gives /m14 as its mirror and /m15 as itself.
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
            // The sprite count, then each field for all sprites in turn: sheets, x, y, widths,
            // heights, one byte each.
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
                // One zero short per sprite.
                o.writeShort( 0 );
            }
            // The frame count plus one, then the first cell of each frame; frame k's cells run up
            // to the start of frame k + 1. The cell total follows, written twice.
            o.writeShort( frames.size() + 1 );
            int cells = 0;
            for ( List<int[]> f : frames )
            {
                o.writeShort( cells );
                cells += f.size();
            }
            o.writeShort( cells );
            o.writeShort( cells );
            // Cells, field by field: sprite numbers as shorts, then dx and dy as signed bytes
            // (-128 .. 127).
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
            // The table count plus one, the total bytes, the start of each table and the end;
            // table k runs up to the start of table k + 1.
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
