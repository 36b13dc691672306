/*
 * Runs a sign, save, load and verify round trip. main generates an RSA key pair, fills a
 * TextLicense from the name=value arguments, signs it and saves it to the file named by the first
 * argument. It then loads that file into a second TextLicense that shares the same key pair
 * provider, verifies it and prints each property with its runtime class.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.util.StringJoiner;

import de.priverel.license.KeyPairProvider;
import de.priverel.license.License;
import de.priverel.license.LicensePropertyDescriptor;

/**
 * Signs a license from name=value arguments, saves it as one name=value line per property, loads
 * that file into a new instance and verifies it.
 * Run: java -cp target/classes example/TextLicenseExample.java license.txt licensee=ACME maxUsers=25 expires=2027-12-31
 */
public class TextLicenseExample {

	/**A license stored as text, one name=value line per property. */
	static class TextLicense extends License {

		/**
		 * Passed in by the caller so that the signing instance and the loading instance use one
		 * key pair.
		 */
		private final KeyPairProvider keyPairProvider;

		TextLicense(KeyPairProvider keyPairProvider) {
			this.keyPairProvider = keyPairProvider;
			addPropertyDescriptor(LicensePropertyDescriptor.builder().propertyName("licensee").type(String.class).required(true).build());
			addPropertyDescriptor(new LicensePropertyDescriptor("maxUsers", Integer.class));
			addPropertyDescriptor(new LicensePropertyDescriptor("expires", LocalDate.class));
		}

		@Override
		protected KeyPairProvider getKeyPairProvider() {
			return keyPairProvider;
		}

		@Override
		public String toString() {
			StringJoiner lines = new StringJoiner("\n", "", "\n");
			// The "\n" suffix ends the last line too, so with no properties the result is just
			// "\n".
			getProperties().forEach((name, value) -> lines.add(name + "=" + value));
			return lines.toString();
		}

		@Override
		public void load(File source) throws IOException {
			for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
				// Limit 2 keeps any further '=' inside the value; a line without '=' has no
				// pair[1] and throws ArrayIndexOutOfBoundsException.
				String[] pair = line.split("=", 2);
				// The reserved name goes to setKey because addProperty refuses it; every other
				// value arrives as a String and is converted to its descriptor's type.
				if (pair[0].equals(License.RESERVED_NAME_KEY)) {
					setKey(pair[1]);
				} else {
					addProperty(pair[0], pair[1]);
				}
			}
		}
	}

	public static void main(String[] args) throws Throwable {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		// The key pair lives only in memory, so the saved file verifies only within this same run.
		KeyPairProvider keyPairProvider = () -> keyPair;

		File file = new File(args[0]);
		TextLicense license = new TextLicense(keyPairProvider);
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			license.addProperty(pair[0], pair[1]);
		}
		license.sign();
		try (OutputStream out = new FileOutputStream(file)) {
			license.saveTo(out);
		}

		TextLicense loaded = new TextLicense(keyPairProvider);
		loaded.load(file);
		loaded.verify();
		// Values were read back as text but print with their declared classes, e.g. maxUsers=25
		// prints as "25 (Integer)".
		loaded.getProperties().forEach((name, value) -> System.out.println(name + " = " + value + " (" + value.getClass().getSimpleName() + ")"));
		System.out.println("Signature of " + file + " is valid, licensed to " + loaded.<String>get("licensee"));
	}
}
