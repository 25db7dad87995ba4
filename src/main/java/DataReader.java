/*
 * Loads one binary resource fully into memory and parses it through a read cursor. open stores the
 * size and name, frees any previous buffer and reads the whole stream. The parse methods then
 * consume big-endian counts and values from the cursor, so callers must read sections in the order
 * they are stored. seekTo, readBytes and readImage instead locate a section through
 * ResourceTable.lookupTable. All failures are rethrown unchecked.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class DataReader {
   /**
    * Holds the whole resource; it is null until loadResource runs and again after release.
    */
   private byte[] data = null;
   private int dataSize;
   /**
    * Read cursor into data, advanced by every parse method.
    */
   private int readPos;
   private String resourceName;

   /**
    * The old buffer is dropped before loading, so its memory can be reclaimed before the new array
    * is allocated.
    */
   final void open(String name, int size) {
      try {
         this.dataSize = size;
         this.data = null;
         this.release();
         this.resourceName = name;
         this.loadResource();
      } catch (Exception e) {
         throw rethrow(e);
      }
   }

   final void seekTo(int index) {
      // Moves the cursor to the start offset stored for this table entry.
      this.readPos = ResourceTable.lookupTable[index];
   }

   static int readUnsignedShort(byte[] buffer, int offset) {
      // Big-endian: bytes 0x01 then 0x02 give 258.
      return (buffer[offset + 1] & 255) | (buffer[offset] & 255) << 8;
   }

   // a count, then values of one byte each if format is 1, else of two
   final short[] readShortArray(int format) {
      int count = readUnsignedShort(this.data, this.readPos);
      this.readPos += 2;
      // A count of zero yields null, not an empty array, so callers must check for null.
      short[] result = count > 0 ? new short[count] : null;
      int i;
      if (format == 1) {
         for (i = 0; i < count; ++i) {
            // One-byte values are sign-extended, so 0xFF becomes -1; two-byte values cover
            // 0..65535 before the cast to short.
            result[i] = (short) this.data[this.readPos];
            ++this.readPos;
         }
      } else {
         for (i = 0; i < count; ++i) {
            result[i] = (short) readUnsignedShort(this.data, this.readPos);
            this.readPos += 2;
         }
      }

      return result;
   }

   final byte[][] readByteLayer(int format) {
      short[][] layers;
      // Reads layers of one-byte values and narrows each value to a byte.
      byte[][] result = new byte[(layers = this.readShortLayers(1)).length][];

      for (int i = 0; i < layers.length; ++i) {
         result[i] = new byte[layers[i].length];

         for (int j = 0; j < layers[i].length; ++j) {
            result[i][j] = (byte) layers[i][j];
         }
      }

      return result;
   }

   final short[][] readShortLayers(int format) {
      // The row count is one signed byte, so a stored count above 127 reads as negative and gives
      // null with no rows.
      byte count = this.data[this.readPos];
      ++this.readPos;
      short[][] result = count > 0 ? new short[count][] : null;

      for (int i = 0; i < count; ++i) {
         result[i] = this.readShortArray(format);
      }

      return result;
   }

   private void loadResource() {
      try {
         // An already loaded buffer is kept, and only the cursor is reset.
         if (this.data == null) {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(this.resourceName));
            this.data = this.readFully(this.dataSize, stream);
            stream.close();
         }

         GameUtils.gcAndSleep();
         this.readPos = 0;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   final void release() {
      this.data = null;
      GameUtils.gcAndSleep();
   }

   private byte[] readFully(int size, InputStream stream) throws IOException {
      byte[] buffer = new byte[size];
      int offset = 0;

      // Stops once size bytes are read or the stream reports end (-1); a short stream leaves the
      // rest of the buffer zero.
      for (int read = 0; size > offset && read >= 0; offset += read) {
         read = stream.read(buffer, offset, size - offset);
      }

      this.readPos += size;
      return buffer;
   }

   final byte[] readBytes(int index) {
      // The length is the gap to the next entry, so entry index+1 must exist; offsets 100 and 340
      // copy 240 bytes from 100.
      int length = ResourceTable.lookupTable[index + 1] - ResourceTable.lookupTable[index];
      int offset = ResourceTable.lookupTable[index];
      byte[] result = new byte[length];
      System.arraycopy(this.data, offset, result, 0, length);
      return result;
   }

   final Image readImage(int index) {
      // Reloads the buffer in case release dropped it; that resets the cursor, which is then
      // placed just past the image.
      this.loadResource();
      int length = ResourceTable.lookupTable[index + 1] - ResourceTable.lookupTable[index];
      int offset = ResourceTable.lookupTable[index];
      Image image = Image.createImage(this.data, offset, length);
      this.readPos = offset + length;
      return image;
   }

   // throws any Throwable unchecked
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to the type parameter lets a checked exception escape without a throws clause,
      // and the RuntimeException return type lets callers write throw.
      throw (T) thrown;
   }
}
