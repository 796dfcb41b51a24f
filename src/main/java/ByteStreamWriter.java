/*
 * Gives a data output stream whose bytes collect in a static byte buffer that each new writer
 * replaces.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class ByteStreamWriter extends DataOutputStream {

	public ByteStreamWriter() {
		super((ByteStreamWriter.buffer = new ByteArrayOutputStream()));
	}

	public static ByteArrayOutputStream buffer;
}
