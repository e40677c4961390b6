/*
 * Parses a quest header from a byte array into public fields, reading big-endian values through a
 * DataInputStream in a fixed order that differs from the order the fields are declared in. A read
 * failure is printed, and the fields already read keep their values.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/*  ResourceHeader - Header of a quest, as /quest.dat and the server's quest list give it */
public final class ResourceHeader
{
    public short     id;
    public byte      goalType;
    public byte      channels;
    public byte      bitDepth;
    public byte      flagA;
    public short     count;
    public byte      flagB;
    public byte      flagC;
    public short     size;
    public byte      goalReached;
    public String    title;

    public int[]     values = null;

    /*  Loads the header from its bytes
    @param  resourceData The header's bytes
     */
    public ResourceHeader(final byte[] resourceData)
    {
        // With null data every field keeps its default and values stays null.
        if( resourceData == null )
        {
            return;
        }

        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;

        try
        {
            byteStream = new ByteArrayInputStream(resourceData);
            dataStream = new DataInputStream(byteStream);

            // The first five bytes are not stored.
            dataStream.skip(5);

            id       = dataStream.readShort();
            goalType = dataStream.readByte();
            channels = dataStream.readByte();
            bitDepth = dataStream.readByte();
            count    = dataStream.readShort();
            flagC    = dataStream.readByte();
            size     = dataStream.readShort();
            // The title is a length-prefixed modified UTF-8 string, so the three flag bytes after
            // it start at a varying offset.
            title    = dataStream.readUTF();

            flagA    = dataStream.readByte();
            flagB    = dataStream.readByte();
            goalReached = dataStream.readByte();

            // Seven ints follow. If the data ends among them, the array keeps the ints already
            // read and zeros after them.
            values = new int[7];
            for( int i = 0; i < values.length; ++i )
            {
                values[i] = dataStream.readInt();
            }
        }
        catch( final Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if( dataStream != null )
                {
                    dataStream.close();
                }
                if( byteStream != null )
                {
                    byteStream.close();
                }
            }
            catch( final Exception f )
            {
            }
        }
    }
}
