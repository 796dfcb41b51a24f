/*
 * Wraps a classpath resource or a byte array in a DataInputStream for typed reads; closeQuietly
 * prints rather than throws any IOException from close.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceInputStream extends DataInputStream {
   public ResourceInputStream(String path) {
      super((new Object()).getClass().getResourceAsStream(path));
   }

   public ResourceInputStream(byte[] data) {
      super(new ByteArrayInputStream(data));
   }

   public final void closeQuietly() {
      try {
         this.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
