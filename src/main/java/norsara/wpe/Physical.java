/*
 * Base thread for a link that passes frames to a single registered listener as receive, ready or
 * timeout events. A DataFrame's buffer may be longer than its used length, so data events trim it
 * before delivery. The transmit method does nothing here. Cancel sets a flag and interrupts the
 * thread.
 */
package norsara.wpe;

import java.util.EventListener;
import java.util.EventObject;

public class Physical extends Thread {
   /**
    * Holds only one listener; a later addEventListener call replaces the earlier one.
    */
   private PhysicalEventListener listener=null;
   /**
    * Set by cancel and never cleared in this class.
    */
   protected boolean cancelled=false;
   static String debugClass =new String("PORT");

   public  String gpsDebugClass() { return debugClass; }
   public  int    gpsDebugLevel() { return 4; }

   public Physical(String name)
   {
       super(name);
   }

   public void transmit(byte id, byte[] data) {}

   public void cancel() {
      cancelled=true;
      // Interrupting wakes the thread if it is blocked in sleep, wait or join, so it can see the
      // cancelled flag.
      interrupt();
   }

   void addEventListener(PhysicalEventListener listener) {
      this.listener=listener;
   }

   class PhysicalEvent extends EventObject {
      byte id;
      byte[] data;

      PhysicalEvent(Object source,byte id,byte[] data) {
         super(source);
         this.id=id;
         this.data=data;
      }
   }

   void fireTimeoutEvent(DataFrame frame) {
      PhysicalEvent event =new PhysicalEvent(this,frame.id,frame.data);
      // Timeout and ready events are dropped when no listener is set.
      if (listener!=null) listener.timeout(event);
   }

   void fireDataEvent(DataFrame frame) {
      // Trimming first means the listener gets an array of exactly length bytes.
      frame.truncate();
      PhysicalEvent event =new PhysicalEvent(this,frame.id,frame.data);
      listener.receive(event);
   }

   void fireReadyEvent(DataFrame frame) {
      PhysicalEvent event =new PhysicalEvent(this,frame.id,frame.data);
      if (listener!=null) listener.ready(event);
   }

   interface PhysicalEventListener extends EventListener {
      void receive(PhysicalEvent event);
      void ready(PhysicalEvent event);
      void timeout(PhysicalEvent event);
   }

   final static class DataFrame {
      byte    id;
      byte[]  data;
      int    length;

      DataFrame(byte id,int length) {
         this.id    =id;
         this.data  =new byte[length];
         this.length=length;
      }

      /**
       * Wraps the given array as is, and length may be less than data.length.
       */
      DataFrame(byte   id,byte[] data,int length) {
         this.id    =id;
         this.data  =data;
         this.length=length;
      }

      /**
       * Maps a signed byte to 0..255, so -1 gives 255 and 127 gives 127.
       */
      public static int byteLength(byte b)
      {
          if (b < 0)
              return b+256;
          else
              return b;
      }

      /**
       * Copies the first length bytes into a new array and does nothing if the size already
       * matches; length above data.length throws ArrayIndexOutOfBoundsException.
       */
      public void truncate() {
         if (data.length==length) return;
         byte[] tmp =new byte[length];
         for (int i=0 ; i<length ; i++) {
            tmp[i] =data[i];
         }
         data=tmp;
      }
   }
}
