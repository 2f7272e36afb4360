import com.evvalio.scicomms.GenerateRandom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.HexFormat;

/**
 * Sends GenerateRandom to the concentrator's router port and prints the random bytes, or the exception when
 * the command failed. Each message is a two-byte length, then the serialized command.
 * Run: java -cp target/security.jar examples/GenerateRandomClient.java [host [port [size]]]
 */
public class GenerateRandomClient {
	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9100;
		int size = args.length > 2 ? Integer.parseInt(args[2]) : 16;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(new GenerateRandom(size));
		try (Socket socket = new Socket(host, port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeShort(bytes.size());
			bytes.writeTo(out);
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] answer = new byte[in.readUnsignedShort()];
			in.readFully(answer);
			Object reply = new ObjectInputStream(new ByteArrayInputStream(answer)).readObject();
			if (reply instanceof GenerateRandom) {
				GenerateRandom executed = (GenerateRandom) reply;
				if (executed.hasException()) {
					System.out.println("Command failed: " + executed.getException());
				} else {
					System.out.println(HexFormat.of().withUpperCase().formatHex(executed.getRandom()));
				}
			} else {
				System.out.println("Unexpected reply: " + reply);
			}
		}
	}
}
