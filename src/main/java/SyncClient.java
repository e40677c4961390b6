import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Worker that every 1.5 s sends the queued messages as one HTTP POST and passes each message in
 * the reply to the handler. Its state is static, so a new instance replaces the queue and worker
 * seen by all.
 */
public final class SyncClient implements Runnable
{
  public static Thread worker;
  /**
   * Holds pairs: a 2-byte code from shortToBytes, then that message's data or null.
   */
  static Vector queue;
  public static String host;
  private static String path;
  private static boolean useRelay;
  private static GameCallback handler;
  static int sessionId = -1;
  private static byte[] payload;
  private int idleCount;

  public SyncClient(String path, boolean useRelay, GameCallback handler)
  {
    this.idleCount = 0;
    SyncClient.path = path;
    SyncClient.useRelay = useRelay;
    SyncClient.handler = handler;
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
      // Nothing to send, so only count the idle tick.
      if ((queue.isEmpty())&&(this.idleCount < 50))
      {
        ++idleCount;
        return false;
      }
      // After 50 idle ticks, queue message 534 and send it on a later tick.
      if (this.idleCount >= 50)
      {
         this.idleCount = 0;
         post(534, null);
         return false;
      }
      // Reached only with messages queued, so the idle streak ends here.
      this.idleCount = 0;
      byte[] bytes = null;
      int count;
      ByteArrayOutputStream bbos = null;
      ByteArrayOutputStream bbos2 = null;
      DataOutputStream dos1 = null;
      DataOutputStream dos2 = null;
      try
      {
        // Starts at 1 for the count byte. Each message adds 4 bytes of code and length plus its
        // data. For example, one 3-byte message and one null gives 1 + 7 + 4 = 12.
        count = 1;
        bbos  = new ByteArrayOutputStream();
        dos1  = new DataOutputStream(bbos);
        dos1.writeByte((int)(queue.size() / 2));
        for (int i=0; i < queue.size(); i=i+2)
        {
          dos1.writeShort(bytesToShort((byte[])queue.elementAt(i)));
          byte[] objectBytes = (byte[])queue.elementAt(i+1);
          if (objectBytes!=null)
          {
            dos1.writeShort(objectBytes.length);
            dos1.write(objectBytes);
            count=count + 4 + objectBytes.length;
          }
          else
          {
            dos1.writeShort(0);
            count=count + 4;
          }
        }
        dos1.close();
        bytes = bbos.toByteArray();
        bbos.close();
        // Header: session id and body length, followed by the message block.
        bbos2 = new ByteArrayOutputStream();
        dos2  = new DataOutputStream(bbos2);
        dos2.writeInt(SyncClient.sessionId);
        dos2.writeShort(count);
        dos2.write(bytes);
        dos2.close();
        SyncClient.payload = bbos2.toByteArray();
        bbos2.close();
      }
      catch (Exception localException)
      {
        // The queue is not cleared on this path, so these messages are retried on the next tick.
        localException.printStackTrace();
        return false;
      }
      finally
      {
         try
         {
           if (dos1 != null)
             dos1.close();
           if (bbos != null)
             bbos.close();
           if (dos2 != null)
             dos2.close();
           if (bbos2 != null)
             bbos2.close();
         }
         catch (Exception localException)
         {
         }
      }
      queue.removeAllElements();
      return true;
    }
  }

  public final void run()
  {
    ByteArrayInputStream bis      = null;
    DataInputStream dis1    = null;
    DataOutputStream dos    = null;
    HttpConnection connection = null;
    
    while (true)
    {
      int oid = 0;
      byte[] odata = null;
      try
        {
          Thread.sleep(1500L);
          if (buildPayload())
          {
             synchronized (SyncClient.host)
             {
               if (SyncClient.useRelay)
               {
                  // Relay mode connects to a fixed proxy address and names the real host in the
                  // X-Online-Host header.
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
             dis1 = new DataInputStream(connection.openInputStream());
             int length = 0;
             // Reply layout: unsigned 2-byte length, then a count byte and, per message, code,
             // length and data.
             try
             {
               length = dis1.readUnsignedShort();
             }
             catch (Exception localException2)
             {
                localException2.printStackTrace();
                // Skips the rest of this reply; the finally block still closes the connection.
                continue;
             }
              byte[] bytes = new byte[length];
              dis1.readFully(bytes, 0, bytes.length);
              dis1.close();
              dis1 = null;
              bis = new ByteArrayInputStream(bytes);
              dis1 = new DataInputStream(bis);
              int j=0;
              for (byte toParse = dis1.readByte();j < toParse; ++j)
              {
                 oid = dis1.readUnsignedShort();
                 length = dis1.readUnsignedShort();
                 // A zero length is delivered to the handler as null data.
                 if (length != 0)
                 {
                   odata = new byte[length];
                   dis1.readFully(odata, 0, odata.length);
                 }
                 else
                 {
                   odata = null;
                 }
                 SyncClient.handler.receiveData(oid, odata);
              }
          }
        }
       catch (Exception localException2)
       {
        localException2.printStackTrace();
       }
       finally
       {
        try
        {
         if (dis1 != null)
         {
           dis1.close();
           dis1 = null;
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
        catch (Exception localException7)
        {
         localException7.printStackTrace();
        }
       }
    }
  }

  public final void post(int code, byte[] bytes)
  {
     // Caps the queue at 256 entries, so the count byte in buildPayload never exceeds 128.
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
                  // Keeps the original position and replaces only the data.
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
   * Little-endian: 0x1234 becomes {0x34, 0x12}. bytesToShort reverses this.
   */
  private static byte[] shortToBytes(short s)
  {
    byte[] buffer = new byte[2];
    buffer[0] = (byte)(s & 0xFF);
    buffer[1] = (byte)(s >> 8 & 0xFF);
    return buffer;
  }

  private static short bytesToShort(byte[] buffer)
  {
    short s = 0;
    s = (short)(s | buffer[1] & 0xFF);
    s = (short)(s << 8);
    s = (short)(s | buffer[0] & 0xFF);
    return s;
  }
}
