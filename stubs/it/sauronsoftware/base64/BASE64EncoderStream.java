/*
 * Stand-in for it.sauronsoftware.base64.BASE64EncoderStream, a library no registry serves: hands
 * the bytes on to the JDK's Base64 stream encoder. close() writes the last group with its padding
 * and closes the underlying stream.
 */
package it.sauronsoftware.base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class BASE64EncoderStream extends FilterOutputStream {

	public BASE64EncoderStream(OutputStream out) {
		super(Base64.getEncoder().wrap(out));
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
