/*
 * Batches game messages queued by post() and exchanges them with a server over HTTP POST from a
 * background worker thread. The queue holds pairs of elements: a two-byte code followed by a
 * possibly null data array. Every 1.5 seconds run() asks buildPayload() to serialize and clear the
 * queue into the shared static payload, posts it, and hands each message in the reply to the
 * handler. The host must be set through setHost() before the first request, because run() locks on
 * it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class SyncClient implements Runnable
{
  public static Thread worker;
  /**
   * Alternates code arrays and data arrays, so a message at pair index i sits at elements 2i and
   * 2i+1; it is guarded by its own monitor.
   */
  static Vector queue;
  public static String host;
  private static String path;
  private static boolean useRelay;
  private static GameCallback handler;
  static int sessionId = -1;
  private static byte[] payload;
  /**
   * Counts consecutive empty ticks; only the worker thread reads or changes it, inside
   * buildPayload().
   */
  private int idleCount;

  public SyncClient(String path, boolean useRelay, GameCallback handler)
  {
    this.idleCount = 0;
    SyncClient.path = path;
    SyncClient.useRelay = useRelay;
    SyncClient.handler = handler;
    // Each constructor call replaces the static queue and starts another worker thread.
    queue      = new Vector();
    worker     = new Thread(this);
    worker.start();
  }

  public static synchronized void setHost(String host)
  {
    SyncClient.host = host;
  }

  public static void setSessionId(int sessionId)
  {
    SyncClient.sessionId = sessionId;
  }

  // Serializes the queued messages into the request body; returns true when a request should be sent.
  private boolean buildPayload()
  {
    synchronized (queue)
    {
      if ((queue.isEmpty())&&(this.idleCount < 50))
      {
        ++idleCount;
        return false;
      }
      // After 50 idle ticks, queue message 534 and send it on a later tick.
      if (this.idleCount >= 50)
      {
         this.idleCount = 0;
         // Calling post() here is allowed because Java monitors are reentrant and this thread
         // already holds the queue lock.
         post(534, null);
         return false;
      }
      this.idleCount = 0;
      byte[] bytes = null;
      int bodyLength;
      ByteArrayOutputStream blockBytes = null;
      ByteArrayOutputStream payloadBytes = null;
      DataOutputStream blockOut = null;
      DataOutputStream payloadOut = null;
      try
      {
        // Starts at 1 for the count byte, then adds 4 header bytes per message plus its data; two
        // messages, one with 3 bytes and one null, give 1+4+3+4 = 12.
        bodyLength = 1;
        blockBytes = new ByteArrayOutputStream();
        blockOut = new DataOutputStream(blockBytes);
        // post() stops adding once the queue holds 256 elements, so the count written here is at
        // most 128.
        blockOut.writeByte(queue.size() / 2);
        for (int i=0; i < queue.size(); i=i+2)
        {
          blockOut.writeShort(bytesToShort((byte[])queue.elementAt(i)));
          byte[] objectBytes = (byte[])queue.elementAt(i+1);
          if (objectBytes!=null)
          {
            blockOut.writeShort(objectBytes.length);
            blockOut.write(objectBytes);
            bodyLength=bodyLength + 4 + objectBytes.length;
          }
          else
          {
            blockOut.writeShort(0);
            bodyLength=bodyLength + 4;
          }
        }
        blockOut.close();
        bytes = blockBytes.toByteArray();
        blockBytes.close();
        // Header: session id and body length, followed by the message block.
        payloadBytes = new ByteArrayOutputStream();
        payloadOut = new DataOutputStream(payloadBytes);
        // Stays -1 until setSessionId() is called.
        payloadOut.writeInt(SyncClient.sessionId);
        payloadOut.writeShort(bodyLength);
        payloadOut.write(bytes);
        payloadOut.close();
        SyncClient.payload = payloadBytes.toByteArray();
        payloadBytes.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return false;
      }
      finally
      {
         try
         {
           if (blockOut != null)
             blockOut.close();
           if (blockBytes != null)
             blockBytes.close();
           if (payloadOut != null)
             payloadOut.close();
           if (payloadBytes != null)
             payloadBytes.close();
         }
         catch (Exception e)
         {
         }
      }
      // Reached only when serialization succeeded; after an exception the messages stay queued and
      // are retried on a later tick.
      queue.removeAllElements();
      return true;
    }
  }

  public final void run()
  {
    ByteArrayInputStream bis      = null;
    DataInputStream in    = null;
    DataOutputStream dos    = null;
    HttpConnection connection = null;
    
    while (true)
    {
      int code = 0;
      byte[] data = null;
      try
        {
          Thread.sleep(1500L);
          if (buildPayload())
          {
             synchronized (SyncClient.host)
             {
               if (SyncClient.useRelay)
               {
                  // In relay mode the request goes to a fixed address, and the real host travels
                  // in the X-Online-Host header.
                  connection = (HttpConnection)Connector.open(new StringBuffer().append("http://").append("10.0.0.172"+":"+80).append(SyncClient.path).toString());
                  connection.setRequestProperty("X-Online-Host", SyncClient.host);
               }
               else
               {
                  connection = (HttpConnection)Connector.open(new StringBuffer().append("http://").append(SyncClient.host).append(SyncClient.path).toString());
               }
             }
             connection.setRequestMethod("POST");
             dos = new DataOutputStream(connection.openOutputStream());
             dos.write(SyncClient.payload);
             dos.close();
             dos = null;
             in = new DataInputStream(connection.openInputStream());
             int length = 0;
             try
             {
               length = in.readUnsignedShort();
             }
             catch (Exception e)
             {
                e.printStackTrace();
                // The finally block still runs on continue, so the connection is closed before the
                // next tick.
                continue;
             }
              byte[] bytes = new byte[length];
              in.readFully(bytes, 0, bytes.length);
              in.close();
              in = null;
              bis = new ByteArrayInputStream(bytes);
              in = new DataInputStream(bis);
              int j=0;
              // Each message in the reply is a code short, a length short and that many data
              // bytes; the count is read as a signed byte.
              for (byte messageCount = in.readByte();j < messageCount; ++j)
              {
                 code = in.readUnsignedShort();
                 length = in.readUnsignedShort();
                 if (length != 0)
                 {
                   data = new byte[length];
                   in.readFully(data, 0, data.length);
                 }
                 else
                 {
                   data = null;
                 }
                 // The handler receives null instead of an empty array when a message carries no
                 // data.
                 SyncClient.handler.receiveData(code, data);
              }
          }
        }
       catch (Exception e)
       {
        e.printStackTrace();
       }
       finally
       {
        try
        {
         if (in != null)
         {
           in.close();
           in = null;
         }
         if (dos != null)
         {
           dos.close();
           dos = null;
         }
         if (connection != null)
         {
           connection.close();
           connection = null;
         }
        }
        catch (Exception e)
        {
         e.printStackTrace();
        }
       }
    }
  }

  public final void post(int code, byte[] bytes)
  {
     // This size check runs before the queue lock is taken.
     if (queue.size() > 255)
      return;
     synchronized (queue)
     {
       if (!queue.isEmpty())
       {
         int i;
         for (i=0; i < queue.size(); i=i+2)
         {
            // Except for codes 648, 526 and 524, a queued message with the same code is replaced.
            if ((code != 648)&&(code != 526)&&(code != 524))
              if (bytesToShort((byte[])queue.elementAt(i)) == code)
               {
                  queue.setElementAt(bytes, i + 1);
                  return;
               }
         }
       }
       queue.addElement(shortToBytes((short)code));
       queue.addElement(bytes);
     }
  }

  /**
   * Stores the short little-endian: 534 (0x0216) becomes {0x16, 0x02}.
   */
  private static byte[] shortToBytes(short s)
  {
    byte[] buffer = new byte[2];
    buffer[0] = (byte)(s & 0xFF);
    buffer[1] = (byte)(s >> 8 & 0xFF);
    return buffer;
  }

  /**
   * Reverses shortToBytes(), so {0x16, 0x02} yields 534 again; the result is signed, and codes up
   * to 32767 round-trip unchanged.
   */
  private static short bytesToShort(byte[] buffer)
  {
    short s = 0;
    s = (short)(s | buffer[1] & 0xFF);
    s = (short)(s << 8);
    s = (short)(s | buffer[0] & 0xFF);
    return s;
  }
}
